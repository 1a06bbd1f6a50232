/*
 * Holds a single short with an isNull flag and converts it on request to other numeric types, a
 * boolean, a string or a BigDecimal. A value arrives through setShort, setObject, copyFrom,
 * readValue, or loadFromBuffer from the first bind value. setShort, setObject, setNull and
 * readValue also discard pending bind values, so the stored short becomes the only source.
 * writeValue emits the null flag and then the short, which is the order readValue reads back.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A value which is a short.
 */
public abstract class AbstractShortData extends BaseData
{
    private static String footprint  = "$Revision$";

    // Data.
    // In non-null state, the value is a short.
    protected short shortValue;

    public AbstractShortData(BaseConnection connection, int type)
    {
        this.type = type;
        this.connection = connection;
    }

    @Override
    public void copyFrom(BaseData data) throws SQLException
    {
        super.copyFrom(data);
        if (!this.isNull)
        {
            // Another short value is copied directly, while any other kind is converted through
            // its own getShort and raises that type's conversion errors.
            if (data instanceof AbstractShortData)
            {
                this.shortValue = ((AbstractShortData) data).shortValue;
            }
            else
            {
                this.shortValue = data.getShort(connection.exceptions);
            }
        }
    }

    @Override
    public BaseData cloneValue() throws SQLException
    {
        // The clone is always a ShortData, whatever subclass this object is.
        ShortData clone = new ShortData(connection);
        if (this.isNull)
            clone.markNull();
        else
            clone.setShort(this.shortValue);
        return clone;
    }

    @Override
    protected void loadFromBuffer() throws SQLException
    {
        // Only the first bind value is read, and it must be a Short or null; null marks the value
        // as null.
        Short sval = (Short)this.bindValues[0];
        if (sval == null)
        {
            this.isNull = true;
        }
        else
        {
            this.isNull = false;
            this.shortValue = sval.shortValue();
        }
    }

    @Override
    public void setShort(short value) throws SQLException
    {
        this.shortValue = value;
        this.isNull = false;
        this.hasBindValues = false;
        this.bindValues = null;
    }

    @Override
    public void setObject(int targetJdbcType, Object x) throws SQLException
    {
        if (x == null)
        {
            isNull = true;
        }
        else
        {
            // x must be a Short, since any other type throws ClassCastException; targetJdbcType is
            // not consulted.
            shortValue = ((Short) x).shortValue();
            isNull = false;
        }
        this.hasBindValues = false;
        this.bindValues = null;
    }

    @Override
    public void setNull(int jdbcType) throws SQLException
    {
        // It is a development-time error to specify target types that can't be set to look like null.
        if (!isSettableType(jdbcType))
            throw new SQLException(
                    "It is a development-time error to specify this type to 'setNull' on this BaseData object.",
                    "HY000");

        isNull = true;
        this.hasBindValues = false;
        this.bindValues = null;
    }

    @Override
    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;

        return new Short(shortValue);
    }

    @Override
    public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        try
        {
            // Every short is exact as a double, so 12, for example, yields a BigDecimal equal to
            // 12 with no rounding.
            return new BigDecimal((double) shortValue);
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public boolean getBoolean(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return false;
        // Any nonzero value, negatives included, reads as true.
        return shortValue != 0;
    }

    @Override
    public byte getByte(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        // Values outside -128..127 fail with exception 6104: 200 fails, while -5 becomes the byte
        // -5.
        if (shortValue > Byte.MAX_VALUE || shortValue < Byte.MIN_VALUE)
            throw exceptions.createException(6104);
        return (byte) shortValue;
    }

    @Override
    public short getShort(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        return shortValue;
    }

    @Override
    public short getShortValue() throws SQLException
    {
        // Unlike getShort, this method and getIntValue ignore isNull and return whatever short is
        // stored.
        return shortValue;
    }

    @Override
    public int getIntValue() throws SQLException
    {
        return shortValue;
    }

    @Override
    public int getInt(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        return shortValue;
    }

    @Override
    public long getLong(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        return shortValue;
    }

    @Override
    public float getFloat(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        return shortValue;
    }

    @Override
    public double getDouble(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        return shortValue;
    }

    // in Dates and Times this is the pattern for values, for others, it's just the String.valueOf(..) value
    @Override
    public String getString(int resultSetOffset, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        // Values from 0 to 7000 and from -1000 to -1 come from a precomputed cache.
        // negativeStrings is indexed by magnitude, so -5 reads index 5.
        String s = null;
        if (shortValue >= 0 && shortValue <= 7000)
            s = ShortStringCache.positiveStrings[shortValue];
        else if (shortValue < 0 && shortValue >= -1000)
            s = ShortStringCache.negativeStrings[-shortValue];
        try
        {
            if (s == null)
                s = String.valueOf(shortValue);
            // Example: -1234 with resultSetOffset 3 gives "-12".
            if (resultSetOffset != -1 && s.length() > resultSetOffset)
                s = s.substring(0, resultSetOffset);
            return s;
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public void writeValue(DataWriter os) throws SQLException
    {
        os.writeBoolean(this.isNull);
        if (!this.isNull)
        {
            os.writeShort(this.shortValue);
        }
    }

    @Override
    public void readValue(DataReader reader) throws SQLException
    {
        this.isNull = reader.readBoolean();
        if (!this.isNull)
        {
            this.shortValue = reader.readShort();
        }
        this.hasBindValues = false;
        this.bindValues = null;
    }
}
