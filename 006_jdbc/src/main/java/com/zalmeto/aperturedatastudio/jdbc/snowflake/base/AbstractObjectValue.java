package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A value held as the object given to setObject. Numbers and text convert to the other kinds; the
 * number parsed from text is kept (cachedValue) until the value changes.
 */
public class AbstractObjectValue extends BaseData
{
    protected Object value;

    @Override
    public void setObject(int sqlType, Object value) throws SQLException
    {
        this.value = value;
        isNull = value == null;
        hasCachedValue = false;
        cachedValue = null;
    }

    @Override
    public void setString(String value) throws SQLException
    {
        setObject(type, value);
    }

    @Override
    public void setNullValue()
    {
        super.setNullValue();
        value = null;
    }

    @Override
    public Object getObject() throws SQLException
    {
        return isNull ? null : value;
    }

    /** The value as a number: itself, or parsed from its text (error 6024 when it is no number). */
    private BigDecimal number(BaseExceptions exceptions) throws SQLException
    {
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        if (!hasCachedValue) {
            try {
                cachedValue = value instanceof Number && !(value instanceof Double || value instanceof Float)
                        ? new BigDecimal(value.toString())
                        : new BigDecimal(value instanceof Number ? Double.toString(((Number) value).doubleValue()) : value.toString().trim());
            } catch (NumberFormatException e) {
                throw exceptions.createException(6024);
            }
            hasCachedValue = true;
        }
        return (BigDecimal) cachedValue;
    }

    @Override
    public BigDecimal toBigDecimal(BaseExceptions exceptions) throws SQLException
    {
        return isNull ? null : number(exceptions);
    }

    @Override
    public boolean toBoolean(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return false;
        if (value instanceof Boolean)
            return (Boolean) value;
        String s = value.toString().trim();
        if (s.equalsIgnoreCase("true"))
            return true;
        if (s.equalsIgnoreCase("false"))
            return false;
        return number(exceptions).signum() != 0;
    }

    private long integral(BaseExceptions exceptions, long min, long max) throws SQLException
    {
        if (isNull)
            return 0;
        BigDecimal n = number(exceptions);
        if (n.compareTo(BigDecimal.valueOf(min)) < 0 || n.compareTo(BigDecimal.valueOf(max)) > 0)
            throw exceptions.createException(6104);
        return n.longValue();
    }

    @Override
    public byte toByte(BaseExceptions exceptions) throws SQLException
    {
        return (byte) integral(exceptions, Byte.MIN_VALUE, Byte.MAX_VALUE);
    }

    @Override
    public short toShort(BaseExceptions exceptions) throws SQLException
    {
        return (short) integral(exceptions, Short.MIN_VALUE, Short.MAX_VALUE);
    }

    @Override
    public int toInt(BaseExceptions exceptions) throws SQLException
    {
        return (int) integral(exceptions, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public long toLong(BaseExceptions exceptions) throws SQLException
    {
        return integral(exceptions, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    @Override
    public float toFloat(BaseExceptions exceptions) throws SQLException
    {
        return isNull ? 0 : number(exceptions).floatValue();
    }

    @Override
    public double toDouble(BaseExceptions exceptions) throws SQLException
    {
        return isNull ? 0 : number(exceptions).doubleValue();
    }

    @Override
    public BaseData cloneData() throws SQLException
    {
        AbstractObjectValue v = this instanceof AbstractSmallValue ? new AbstractSmallValue() : new AbstractObjectValue();
        v.setConnection(connection);
        v.type = type;
        v.setObject(type, getObject());
        return v;
    }

    @Override
    public void writeTo(DataWriter out) throws SQLException
    {
        out.writeBoolean(isNull);
        if (!isNull) {
            String s = value.toString();
            out.writeInt(s.length());
            out.writeChars(s.toCharArray(), 0, s.length());
        }
    }

    @Override
    public void readFrom(DataReader in) throws SQLException
    {
        String s = null;
        if (!in.readBoolean()) {
            char[] c = new char[in.readInt()];
            in.readChars(c, 0, c.length);
            s = new String(c);
        }
        setObject(type, s);
    }
}
