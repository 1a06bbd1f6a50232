package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnTypeInfo;

/**
 * A row set for extracting typed data for a set of fields
 *
 */
public interface RowSet {
    /**
     * Readers and references are both RowSets, so a row set forms a tree that can be walked
     * recursively.
     */
    String REVISION = "$Revision$";

    /**
     * Get the number of fields in the row set
     *
     * @return the field count
     */
    int getFieldCount();

    /**
     * Get the number of sub-row contexts in the row set
     *
     * @return the sub-row context count
     */
    int getReaderCount();

    /**
     * Get the number of references in the row set
     *
     * @return the reference count
     */
    int getReferenceCount();

    /**
     * Get the specified sub-row context
     *
     * @param index The index of the required context
     * @return An object representing the sub-row context
     */
    RowCursor getReader(int index) throws PhoenixException;

    /**
     * Get the specified reference
     *
     * @param index The index of the required reference
     * @return An object representing the reference
     */
    RowReference getReference(int index) throws PhoenixException;

    /**
     * Get the described field for the specified item index
     *
     * @param index The product field index of the field
     */
    MetaField getMetaField(int index);

    /**
     * Get the object owning the row context
     *
     * @return The meta object
     */
    MetaObject getMetaObject();

    /**
     * Get the value indicated by the specified index
     *
     * @param index The index of the required value
     * @return The value - type is dependent upon the Type of the MetaDescriptor object for the specified index
     */
    Object getData(int index) throws PhoenixException;

    /**
     * Get the value indicated by the specified index that refers to a field within a table
     * that is to be aggregated or restricted
     *
     * @param index         The index of the required value
     * @param requiredInfo  The required type information for the value
     * @return              The value
     */
    Object getDataForAggregatedColumn(int index, ColumnTypeInfo requiredInfo) throws PhoenixException;
}
