package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.ShortData;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A value which is a short.
 */
public abstract class TypedBaseData extends BaseData
{
    private static String footprint  = "$Revision$";

    // Data.
    // In non-null state, the value is a short.
    protected short shortValue;

    public TypedBaseData(BaseConnection connection, int type)
    {
        this.type = type;
        this.connection = connection;
    }

    @Override
    public void populate(BaseData data) throws SQLException
    {
        super.populate(data);
        if (!this.isNull)
        {
            // A source of the same family copies the field directly; any other type goes through
            // its own getShort conversion.
            if (data instanceof TypedBaseData)
            {
                this.shortValue = ((TypedBaseData) data).shortValue;
            }
            else
            {
                this.shortValue = data.getShort(connection.exceptions);
            }
        }
    }

    @Override
    public BaseData copy() throws SQLException
    {
        // The clone is always a ShortData, whatever subclass this object is.
        ShortData clone = new ShortData(connection);
        if (this.isNull)
            clone.setSqlNull();
        else
            clone.setShort(this.shortValue);
        return clone;
    }

    @Override
    protected void convertInput() throws SQLException
    {
        // pendingObjects[0] must hold a Short or null; any other type throws ClassCastException.
        Short sval = (Short)this.pendingObjects[0];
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
        this.pendingConversion = false;
        this.pendingObjects = null;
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
            // Only a Short is accepted; targetJdbcType plays no part in the conversion.
            shortValue = ((Short) x).shortValue();
            isNull = false;
        }
        this.pendingConversion = false;
        this.pendingObjects = null;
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
        this.pendingConversion = false;
        this.pendingObjects = null;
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
            // The value passes through double, which is exact for every short, so the result is a
            // whole number with scale 0.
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
        return shortValue != 0;
    }

    @Override
    public byte getByte(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        // Out-of-range values raise 6104 rather than being truncated: 200 is rejected instead of
        // becoming -56.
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
    public short getShort() throws SQLException
    {
        // This method does not check isNull. A null value returns whatever
        // shortValue still holds.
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
        try
        {
            String s = String.valueOf(shortValue);
            // Example: -12345 with resultSetOffset 3 gives "-12".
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
    public void write(ProtocolWriter os) throws SQLException
    {
        // The null flag is written first, then the short only when the value is not null;
        // readValue mirrors this order.
        os.writeBoolean(this.isNull);
        if (!this.isNull)
        {
            os.writeInt(this.shortValue);
        }
    }

    @Override
    public void read(ProtocolReader reader) throws SQLException
    {
        this.isNull = reader.readBoolean();
        if (!this.isNull)
        {
            this.shortValue = (short) reader.readInt();
        }
        this.pendingConversion = false;
        this.pendingObjects = null;
    }
}
