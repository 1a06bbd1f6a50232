package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Represents a value which can hold 256 possible values.
 */
public abstract class ByteData extends BaseData
{
    private static String footprint   = "$Revision$";
    /** The current value of the data. */
    protected byte      byteValue;

    /**
     * Constructor for ByteData.
     * 
     * @param subType
     *            the type from which the subType of this BaseData object is
     *            derived.
     * @param connection
     *            the connection that this BaseData object is associated with.
     */
    public ByteData(BaseConnection connection, int subType)
    {
        super();
        this.type = subType;
        this.connection = connection;
    }

    /**
     * Creates a clone of this BaseData object. This method will behave
     * identically to the public method <code>clone</code>,
     * however the <code>clone</code> method may not be accessible in all cases.
     * The effect is that this is the safe way to create a clone of a 
     * BaseData object where the instance is not accessible.
     *
     * @return the new cloned BaseData object.
     * @throws SQLException 
     */
    @Override
    public BaseData cloneData() throws SQLException
    {
        // The clone is always a ByteVariant on the same connection, whatever the concrete subclass
        // of this object.
        ByteVariant v = new ByteVariant(connection);
        
        if (isNull)
        {
            v.setNullValue();
        }
        else
        {
            v.setByte(byteValue);
        }
        return v;
    }
    
    /**
     * Populates this BaseData object with the same value as that of the
     * specified BaseData object.
     * 
     * @param data
     *            The BaseData object used to the populate this BaseData
     *            object. Any other BaseData object is converted through its
     *            byte value.
     * @throws SQLException
     *             thrown if the specified BaseData object cannot be used to
     *             populate this BaseData object.
     */
    @Override
    public void populate(BaseData data) throws SQLException
    {
        // The base populate runs first; when it leaves this object null, no value is copied from
        // the source.
        super.populate(data);
        if (isNull)
            return;

        // A ByteData source is copied directly; any other type is converted through its own
        // getByte, which may throw.
        if (data instanceof ByteData)
        {
            this.byteValue = ((ByteData) data).byteValue;
        }
        else
        {
            this.byteValue = data.getByte(connection.exceptions);
        }
    }
    
    /**
     * Loads this BaseData object from the first element of the stored values.
     * A null element makes this BaseData object null.
     * 
     * @throws SQLException
     */
    @Override
    protected void loadFromParams() throws SQLException
    {
        // Only the first stored value is read; it must be a Byte or null, otherwise the cast
        // throws ClassCastException.
        Byte b = (Byte) values[0];
        if (b == null)
        {
            isNull = true;
            return;
        }

        isNull = false;
        byteValue = b.byteValue();
    }
    
    /**
     * Sets the data that this BaseData object represents to be the specified
     * byte value.
     * 
     * @param value
     *            the byte value.
     */
    @Override
    public void setByte(byte value) throws SQLException
    {
        byteValue = value;
        isNull = false;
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
     *            the sql type of the value (not used in this implementation).
     */
    @Override
    public void setObject(int col, Object value) throws SQLException
    {
        if (value == null)
        {
            isNull = true;
        }
        else
        {
            // A non-null value must be a Byte; an Integer or Short throws ClassCastException
            // rather than being narrowed.
            byteValue = ((Byte) value).byteValue();
            isNull = false;
        }
        loaded = false;
        values = null;
    }

    /**
     * Sets this BaseData object to be null.
     * 
     * @param sqlType
     *            the sql type, which must be valid for this BaseData object.
     * @throws SQLException
     *             thrown if the sql type is not valid for this BaseData object.
     */
    @Override
    public void setNull(int sqlType) throws SQLException
    {
        // Unlike setObject, this rejects any sql type that isValidType does not accept, with
        // SQLSTATE HY000, before the state changes.
        if (isValidType(sqlType) == false)
            throw new SQLException(
                    "It is a development-time error to specify this type to 'setNull' on this BaseData object.",
                    "HY000");
        isNull = true;
        loaded = false;
        values = null;
    }

    /**
     * Returns null if this BaseData object represents a null (as per the method
     * <code>isNull</code>), otherwise returns a <code>Byte</code> object based
     * on the value of this BaseData object.
     * 
     * @return null if this BaseData object represents a null (as per the method
     *         <code>isNull</code>), otherwise a <code>Byte</code> object based
     *         on the value of this BaseData object.
     */
    @Override
    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;

        return new Byte(byteValue);
    }

    /**
     * Returns a BigDecimal value based on the value of this BaseData object.
     * 
     * @return a BigDecimal value based on the value of this BaseData object.
     */
    @Override
    public BigDecimal getBigDecimal(BaseExceptions exceptions)
                                                                         throws SQLException
    {
        if (isNull)
            return null;

        try
        {
            // Widening a byte to double is exact, so -5 becomes a BigDecimal of -5 with scale 0.
            return new BigDecimal((double) byteValue);
        }
        catch (Exception e)
        {
            if (e instanceof SQLException)
                throw (SQLException) e;
            throw exceptions.createException(
                                                                6024);
        }
    }

    /**
     * Returns the value of this BaseData object.
     * 
     * @return the value of this BaseData object.
     */
    @Override
    public boolean getBoolean(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return false;

        // Any non-zero byte reads as true, negative ones included; -1 gives true.
        return (byteValue != 0x00);
    }

    /**
     * Returns a byte value based on the value of this BaseData object.
     * 
     * @return a byte value based on the value of this BaseData object.
     * @throws SQLException 
     */
    @Override
    public byte getByte(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;

        return byteValue;
    }

    /**
     * Returns a short based on the value of this BaseData object.
     * 
     * @return a short value based on the value of this BaseData object.
     * @throws SQLException 
     */
    @Override
    public short getShort(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;

        // Widening keeps the sign: a byte of -128 gives -128 here and in the int, long, float and
        // double getters.
        return byteValue;
    }
    
    /**
     * Returns the stored byte value as an int, without checking for null.
     * 
     * @return the stored byte value.
     * @throws SQLException 
     */
    @Override
    public int getByteValue() throws SQLException
    {
        // After setNull this still returns the last byte set, or 0 if none was ever set.
        return byteValue;
    }

    /**
     * Returns an int based on the value of this BaseData object.
     * 
     * @return an int value based on the value of this BaseData object.
     * @throws SQLException 
     */
    @Override
    public int getInt(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;

        return byteValue;
    }

    /**
     * Returns a long based on the value of this BaseData object.
     * 
     * @return a long value based on the value of this BaseData object.
     * @throws SQLException 
     */
    @Override
    public long getLong(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;

        return byteValue;
    }

    /**
     * Returns a float value based on the value of this BaseData object.
     * 
     * @return a float value based on the value of this BaseData object.
     * @throws SQLException 
     */
    @Override
    public float getFloat(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;

        return byteValue;
    }

    /**
     * Returns a double value based on the value of this BaseData object.
     * 
     * @return a double value based on the value of this BaseData object.
     * @throws SQLException 
     */
    @Override
    public double getDouble(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;

        return byteValue;
    }

    /**
     * Returns a String value based on the value of this BaseData object.
     * 
     * @return a String value based on the value of this BaseData object.
     * @throws SQLException 
     */
    @Override
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;

        // Signed decimal text, e.g. -12.
        return String.valueOf(byteValue);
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
        // The null flag is written first and one byte only when not null; readFrom must read in
        // the same order.
        data.writeBoolean(isNull);

        if (isNull == false)
            data.writeByte(byteValue);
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
        // A null read leaves byteValue holding its previous content.
        isNull = data.readBoolean();

        if (isNull == false)
        {
            byteValue = data.readByte();
        }
        loaded = false;
        values = null;
    }
}
