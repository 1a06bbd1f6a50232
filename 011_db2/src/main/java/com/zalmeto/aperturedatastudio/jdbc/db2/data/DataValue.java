package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

/**
 * Interface implemented by the data type implementations used by the
 * lower level driver classes to read, write and convert values.
 */
public interface DataValue {

    public static final String revisionTag = "$Revision$";

    /*
    ** Type codes.
    */
    public static final int typeCode50 = 50;
    public static final int typeCode150 = 150;
    public static final int typeCode250 = 250;

    public static final int typeCode201 = 201;
    public static final int typeCode202 = 202;
    public static final int typeCode116 = 116;
    public static final int typeCode117 = 117;

    public static final int typeCode51 = 51;
    public static final int typeCode52 = 52;
    public static final int typeCode53 = 53;
    public static final int typeCode54 = 54;
    public static final int typeCode55 = 55;
    public static final int typeCode56 = 56;
    public static final int typeCode57 = 57;
    public static final int typeCode58 = 58;
    public static final int typeCode59 = 59;
    public static final int typeCode60 = 60;
    public static final int typeCode61 = 61;
    public static final int typeCode62 = 62;
    public static final int typeCode63 = 63;
    public static final int typeCode64 = 64;
    public static final int typeCode65 = 65;
    public static final int typeCode66 = 66;
    public static final int typeCode67 = 67;
    public static final int typeCode68 = 68;
    public static final int typeCode69 = 69;
    public static final int typeCode70 = 70;
    public static final int typeCode71 = 71;

    public static final int typeCode151 = 151;
    public static final int typeCode152 = 152;
    public static final int typeCode153 = 153;
    public static final int typeCode154 = 154;
    public static final int typeCode155 = 155;
    public static final int typeCode156 = 156;
    /**
     * NumericData passes this code to its base constructor as its own type.
     */
    public static final int typeCode157 = 157;

    /**
     * Read a row value from the transport into this object.
     */
    void readRowData(DrdaRequest drdaRequest, DrdaBuffer in_data, ColumnDescriptor derda)
            throws java.sql.SQLException, DrdaException;

    /**
     * Read a parameter value from the transport into this object.
     */
    void readParameterData(DrdaRequest drdaRequest, DrdaBuffer in_data,
            ColumnDescriptor derda) throws java.sql.SQLException, DrdaException;

    /**
     * Write the value currently stored in this object to the transport.
     */
    void writeParameterData(DrdaRequest pipe, DrdaWriter data,
            ColumnDescriptor derda) throws java.sql.SQLException, DrdaException;

    /**
     * Materialize any pending value held by this data value.
     */
    void materialize() throws java.sql.SQLException;

    /**
     * Return the length of the stored data.
     */
    int getLength() throws java.sql.SQLException;

    /**
     * Return the length of the stream data, or -1 if it is not known.
     */
    int getStreamLength() throws java.sql.SQLException;

    /**
     * Convert the stored character data using the given converter.
     * 
     * @param conv
     *            - the converter to use
     */
    int convertTo(CharConverter conv) throws java.sql.SQLException;

    /**
     * Utf8StreamData returns true only while its input stream is present and supports mark;
     * NumericData always returns false.
     */
    boolean canReset();

    /**
     * Nullable variants set this flag from the indicator on every read, so it reflects the last
     * value read or set.
     */
    boolean isNull() throws java.sql.SQLException;

    /**
     * Nullable variants store either flag. Utf8StreamData and NumericData throw when given true
     * and ignore false.
     */
    void setNull(boolean null1) throws java.sql.SQLException;

    /**
     * Check if this data value is compatible with the given type.
     * 
     * @param in_java_type
     *            type to check against.
     * @return true if this data value is compatible with the type.
     */
    boolean isCompatibleType(int in_java_type);

    /**
     * Get the type of the data.
     */
    public int getType();
}
