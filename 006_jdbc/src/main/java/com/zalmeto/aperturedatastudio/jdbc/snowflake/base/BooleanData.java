package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Represents data that can only contain boolean data.
 */
public abstract class BooleanData extends BaseData
{
    private static String      footprint   = "$Revision$";
    /** The current value of the data. */
    protected boolean booleanValue;

    /**
     * Constructor for BooleanData.
     * 
     * @param subType
     *            the type from which the subType of this BaseData object is
     *            derived.
     * @param connection
     *            the connection that this BaseData object is associated with.
     */
    public BooleanData(BaseConnection connection, int subType)
    {
        super();
        this.type = subType;
        this.connection = connection;
    }

    /**
     * Populates this BaseData object with the same value as that of the
     * specified BaseData object.
     * 
     * @param data
     *            The BaseData object used to the populate this BaseData
     *            object. Any other BaseData object is converted through its
     *            boolean value.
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

        // A BooleanData source is copied field to field; any other type is converted through its
        // own getBoolean, using this connection's exception generator.
        if (data instanceof BooleanData)
        {
            booleanValue = ((BooleanData) data).booleanValue;
        }
        else
        {
            booleanValue = data
                    .getBoolean(connection.exceptions);
        }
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
        // The clone is always a BooleanVariant on the same connection, whatever the concrete
        // subclass of this object.
        BooleanVariant v = new BooleanVariant(connection);
        
        if (isNull)
        {
            // The clone's null state is set without passing an sql type, so no type check applies.
            v.setNullValue();
        }
        else
        {
            v.setBoolean(booleanValue);
        }
        return v;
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
        // Only the first stored value is read; it must be a Boolean or null, otherwise the cast
        // throws ClassCastException.
        Boolean b = (Boolean) values[0];
        if (b == null)
        {
            isNull = true;
            return;
        }

        isNull = false;
        booleanValue = b.booleanValue();
    }

    /**
     * Sets the data that this BaseData object represents to be the specified
     * boolean value.
     * 
     * @param value
     *            the boolean value.
     */
    @Override
    public void setBoolean(boolean value) throws SQLException
    {
        booleanValue = value;
        isNull = false;
        // Every setter clears loaded and values together, so the stored values never stand for
        // anything but the value just set.
        loaded = false;
        values = null;
    }


    /**
     * Sets the data that this BaseData object represents to be the value
     * represented by the specified String data. Takes the value from one of the
     * two types "true"/"false" or "1"/"0"; any other text leaves the value
     * unchanged.
     * 
     * @param string
     *            the String value.
     */
    @Override
    public void setString(String string) throws SQLException
    {
        loaded = false;
        values = null;
        
        if (string == null)
        {
            isNull = true;
            return;
        }
        // Matching is case-insensitive after trimming, so " TRUE " gives true and " 0 " gives
        // false; "t", "yes" and the empty string match neither branch.
        string = string.trim();

        isNull = false;

        loaded = false;
        values = null;

        if (string.equalsIgnoreCase("true") || string.equalsIgnoreCase("1"))
        {
            booleanValue = true;
        }
        else if (string.equalsIgnoreCase("false") || string.equalsIgnoreCase("0"))
        {
            booleanValue = false;
        }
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
            // A non-null value must be a Boolean; any other type throws ClassCastException. The
            // col argument is not checked here.
            booleanValue = ((Boolean) value).booleanValue();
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
     * <code>isNull</code>), otherwise returns a <code>Boolean</code> object
     * based on the value of this BaseData object.
     * 
     * @return null if this BaseData object represents a null (as per the method
     *         <code>isNull</code>), otherwise a <code>Boolean</code> object
     *         based on the value of this BaseData object.
     */
    @Override
    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;

        return new Boolean(booleanValue);
    }

    /**
     * Returns a BigDecimal value based on the value of this BaseData object.
     * Returns 1.0 if true, 0.0 if false.
     * 
     * @return a BigDecimal value based on the value of this BaseData object, 1.0 if true, 0.0 if false.
     */
    @Override
    public BigDecimal getBigDecimal(BaseExceptions exceptions)
                                                                         throws SQLException
    {
        if (isNull)
            return null;

        if (booleanValue)
        {
            // A BigDecimal built from the double 1.0 or 0.0 has scale 0, so the results print as 1
            // and 0.
            return new BigDecimal(1.0);
        }
        return new BigDecimal(0.0);
    }

    /**
     * Returns the value of this BaseData object.
     * 
     * @return the value of this BaseData object.
     */
    @Override
    public boolean getBoolean(BaseExceptions exceptions) throws SQLException
    {
        // A null value reads as false, just as the numeric getters return 0; callers must check
        // isNull to tell the two apart.
        if (isNull)
            return false;

        return this.booleanValue;
    }

    /**
     * Returns a byte value based on the value of this BaseData object.
     * Converts true as 1 and false as 0.
     * 
     * @return a byte value based on the value of this BaseData object.
     * @throws SQLException 
     */
    @Override
    public byte getByte(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;

        if (booleanValue)
        {
            return 0x01;
        }
        return 0x00;
    }

    /**
     * Returns a short based on the value of this BaseData object.
     * Returns true as 01, false as 00
     * 
     * @return a short value based on the value of this BaseData object.
     * @throws SQLException 
     */
    @Override
    public short getShort(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;

        if (booleanValue)
        {
            return 0x01;
        }
        return 0x00;
    }
    
    /**
     * Returns the stored boolean value, without checking for null.
     * 
     * @return the stored boolean value.
     * @throws SQLException 
     */
    @Override
    public boolean getBooleanValue() throws SQLException
    {
        // After setNull this still returns the last value set, or false if none was ever set.
        return booleanValue;
    }

    /**
     * Returns an int based on the value of this BaseData object.
     * Returns true as 01, false as 00
     * 
     * @return an int value based on the value of this BaseData object.
     * @throws SQLException 
     */
    @Override
    public int getInt(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;

        if (booleanValue)
        {
            return 0x01;
        }
        return 0x00;
    }

    /**
     * Returns a long based on the value of this BaseData object.
     * Returns true as 01, false as 00
     * 
     * @return a long value based on the value of this BaseData object.
     * @throws SQLException 
     */
    @Override
    public long getLong(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;

        if (booleanValue)
        {
            return 0x01L;
        }
        return 0x00L;
    }

    /**
     * Returns a float value based on the value of this BaseData object.
     * Converts true as 1 and false as 0 as floats.
     * 
     * @return a float value based on the value of this BaseData object.
     * @throws SQLException 
     */
    @Override
    public float getFloat(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;

        if (booleanValue)
        {
            return 1.0f;
        }
        return 0.0f;
    }

    /**
     * Returns a double value based on the value of this BaseData object.
     * Converts true as 1 and false as 0 as doubles.
     * 
     * @return a double value based on the value of this BaseData object.
     * @throws SQLException 
     */
    @Override
    public double getDouble(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;

        if (booleanValue)
        {
            return 1.0;
        }
        return 0.0;
    }

    /**
     * Returns a String value based on the value of this BaseData object.
     * Converts true as "true" and false as "false" as string values.
     * 
     * @return a String value based on the value of this BaseData object.
     * @throws SQLException 
     */
    @Override
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;

        // Always the lower-case text "true" or "false", which setString accepts back.
        return String.valueOf(booleanValue);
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
        // The null flag is written first and the value only when not null, so a null takes one
        // boolean and a value two; readFrom must read in the same order.
        data.writeBoolean(isNull);

        if (isNull == false)
            data.writeBoolean(booleanValue);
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
        // A null read leaves booleanValue holding its previous content.
        isNull = data.readBoolean();

        if (isNull == false)
            booleanValue = data.readBoolean();

        loaded = false;
        values = null;
    }
}
