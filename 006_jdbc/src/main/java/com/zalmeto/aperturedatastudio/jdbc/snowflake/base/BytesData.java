package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.SQLException;
import java.util.zip.Checksum;

/**
 * Represents data that contains an unknown number of bytes.
 * 
 */
public abstract class BytesData extends BaseData
{
    private static String footprint = "$Revision$";

    /** The internal byte buffer. */
    protected byte[]      data;

    /** The valid length of the internal byte buffer. */
    protected int         dataLength;

    protected boolean     wrapEnabled = true;

    /**
     * Constructor for BytesData.
     * 
     * @param subType
     *            the type from which the subType of this BaseData object is
     *            derived.
     * @param connection
     *            the connection that this BaseData object is associated with.
     * @param length
     *            the initial size of the internal buffer.
     */
    public BytesData(BaseConnection connection, int subType, int length)
    {
        super();

        this.connection = connection;
        this.type = subType;
        data = new byte[length];
        // The valid length starts equal to the buffer size, not 0.
        dataLength = length;
    }
    
    /**
     * Sets a flag to indicate whether this LOB can be wrapped or not.
     * 
     * @param wrapEnabled
     *            true if wrapping can be performed.
     */
    @Override
    public void setWrapEnabled(boolean wrapEnabled)
    {
        this.wrapEnabled = wrapEnabled;
    }

    /**
     * Populates this BaseData object with the same value as that of the
     * specified BaseData object.
     * 
     * @param data
     *            The BaseData object used to the populate this BaseData
     *            object. Must be a BytesData object.
     * @throws SQLException
     *             thrown if the specified BaseData object cannot be used to
     *             populate this BaseData object.
     */
    @Override
    public void populate(BaseData data) throws SQLException
    {
        super.populate(data);
        if (isNull)
            return;

        // Only another BytesData can populate this object; any other type throws SQLException with
        // SQLSTATE HY000.
        if (data instanceof BytesData)
        {
            BytesData bytesData = (BytesData) data;

            // The buffer only grows, and it is sized to the source's whole buffer, so the source's
            // dataLength always fits.
            if (this.data.length < bytesData.data.length)
                this.data = new byte[bytesData.data.length];

            dataLength = bytesData.dataLength;
            // Only the valid bytes are copied; bytes beyond dataLength keep their old content.
            System.arraycopy(bytesData.data, 0, this.data, 0, dataLength);
        }
        else
            throw new SQLException(
                    "It is a development-time error to call 'populate' with this BaseData object.",
                    "HY000");

    }


    /**
     * Sets this BaseData object to be null.
     *
     * @param sqlType the sql type, which must be valid for this BaseData object.
     * @throws SQLException thrown if the sql type is not valid for this BaseData object.
     */
    @Override
    public void setNull(int sqlType) throws SQLException
    {
        if (isValidType(sqlType) == false)
            throw new SQLException(
                    "It is a development-time error to specify this type to 'setNull' on this BaseData object.",
                    "HY000");
        isNull = true;
        loaded = false;
        values = null;
    }
    
    /**
     * Sets this BaseData object to be null. This is a direct call and will not perform checks on the type.
     *
     */
    @Override
    public void setNullValue()
    {
        isNull = true;
        loaded = false;
        values = null;
    }

    /**
     * Sets the data that this BaseData object represents to be the specified
     * value.
     * 
     * @param value
     *            the value.
     * @param col
     *            the sql type of the value, which must be valid for this
     *            BaseData object.
     */
    @Override
    public void setObject(int col, Object value) throws SQLException
    {
        // The type is checked before any state changes, so a rejected call leaves the old value in
        // place.
        if (isValidType(col) == false)
            throw new SQLException(
                    "It is a development-time error to specify this type to 'setData' on this BaseData object.",
                    "HY000");

        loaded = false;
        values = null;
        if (value == null)
        {
            isNull = true;
            return;
        }
        
        isNull = false;
        // A non-null value must be a byte[].
        byte[] val = (byte[]) value;

        // The buffer grows only when needed. A 10-byte value put into a 64-byte buffer reuses the
        // buffer and sets dataLength to 10.
        if (val.length > data.length)
            data = new byte[val.length];

        System.arraycopy(val, 0, data, 0, val.length);
        dataLength = val.length;
    }

    /**
     * Sets the data that this BaseData object represents to be the specified
     * byte array.
     * 
     * @param value
     *            the byte array.
     * @param hashCode
     *            not used in this implementation.
     */
    @Override
    public void setBytes(byte[] value, int hashCode) throws SQLException
    {
        isNull = false;
        loaded = false;
        values = null;
        // A null array throws NullPointerException when its length is read.
        if (value.length > data.length)
            data = new byte[value.length];

        System.arraycopy(value, 0, data, 0, value.length);
        dataLength = value.length;
    }

    @Override
    public void setBytesWithLength(byte[] value, int arrayLength, int hashCode)
            throws SQLException
    {
        isNull = false;
        loaded = false;
        values = null;
        // arrayLength must not exceed value.length, or arraycopy throws IndexOutOfBoundsException;
        // only the first arrayLength bytes are kept.
        if (arrayLength > data.length)
            data = new byte[arrayLength];

        System.arraycopy(value, 0, data, 0, arrayLength);
        dataLength = arrayLength;
    }

    /**
     * Writes this BaseData object to the specified DataWriter object.
     * 
     * @param data
     *            the DataWriter object to write this BaseData object to.
     * @throws SQLException 
     */
    @Override
    public void writeTo(DataWriter data) throws SQLException
    {
        if (isNull)
        {
            // A length of -1 marks null; any other value is the count of bytes that follow, so an
            // empty array writes 0 and no bytes.
            data.writeInt(-1);
        }
        else
        {
            data.writeInt(dataLength);
            data.writeBytes(this.data, 0, dataLength);
        }
    }

    /**
     * Reads data from the specified DataReader object into this BaseData
     * object.
     * 
     * @param data
     *            the DataReader object to read this BaseData object from.
     * @throws SQLException
     */
    @Override
    public void readFrom(DataReader data) throws SQLException
    {
        int len = data.readInt();
        
        if (len == -1)
        {
            isNull = true;
        }
        else
        {
            // reallocate unless the buffer already has exactly the required length
            if (this.data == null || this.data.length != len)
                this.data = new byte[len];

            data.readBytes(this.data, 0, len);

            dataLength = len;

            isNull = false;
        }
        loaded = false;
        values = null;
    }

    /**
     * Updates the given checksum using the data held in this object.
     * 
     * @param mcd
     *            the column metadata (not used in this implementation).
     * @param checksum
     *            the Checksum object to update.
     * @param base
     *            the value returned when there is no data to add.
     * @return the value of the checksum after update.
     */
    @Override
    public long updateChecksum(ColumnMetadata mcd, Checksum checksum,
            long base)
    {
        // Null and empty values leave the checksum untouched and return base, so they add nothing
        // to a running checksum.
        if (isNull || dataLength <= 0)
            return base;

        checksum.update(data, 0, dataLength);
        return checksum.getValue();
    }
}
