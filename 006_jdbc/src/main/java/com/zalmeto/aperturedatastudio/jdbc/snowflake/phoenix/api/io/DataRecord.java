package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NativeField;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AggregateContext;

/**
 * Super interface for a record of data from a Phoenix server.
 *
 */
public interface DataRecord {

    /**
     * Implicitly public static final. RowCursor and FieldReference declare tags with other names,
     * so this field stays visible through them. ResultTable declares a field with this same name,
     * so a class implementing both must write DataRecord.revisionTag or ResultTable.revisionTag. A
     * single getFieldCount and a single getData(int) satisfy both interfaces only if the declared
     * exceptions are compatible.
     */
    static String revisionTag = "$Revision$";

    /**
     * Method to get the total number of Fields contained in the current record.
     *
     */
    public int getFieldCount();

    /**
     * Method to return the number of cursors contained in the current
     * DataRecord object.
     *
     */
    public int getReaderCount();

    /**
     * Method to return the number of reference fields contained in the
     * current DataRecord object.
     *
     */
    public int getReferenceCount();

    /**
     * Method to return the RowCursor object at the specified
     * index in the current DataRecord.
     *
     */
    public RowCursor getReader(int index) throws PhoenixException;

    /**
     * Method to return the FieldReference object at the specified
     * index in the current DataRecord.
     *
     */
    public FieldReference getReference(int index) throws PhoenixException;

    /**
     * Method to return a NativeField representing the column of data stored at
     * the given index in the record.
     *
     */
    public NativeField getMetaField(final int index);

    /**
     * Method to return a MetaObject representing the Phoenix object described in the current
     * DataRecord object.
     *
     */
    public MetaObject getMetaObject();

    /**
     * Method to return a data value from the element at the given index in the current record.
     *
     */
    public Object getData(final int index) throws PhoenixException;

    /**
     * Method to return the data value of an aggregated field at the given index, using the given
     * AggregateContext object.
     *
     */
    public Object getDataForAggregatedColumn(final int index, final AggregateContext ctx) throws PhoenixException;

}
