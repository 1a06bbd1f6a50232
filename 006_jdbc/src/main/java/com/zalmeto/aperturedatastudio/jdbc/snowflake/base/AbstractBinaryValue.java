package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ByteEncoding;

import java.sql.SQLException;

/**
 * A binary value held as its bytes. Its text is the bytes in hexadecimal, made once and kept
 * (cachedValue) until the bytes change.
 */
public class AbstractBinaryValue extends BaseData
{
    protected byte[] data;

    @Override
    public void setObject(int sqlType, Object value) throws SQLException
    {
        data = (byte[]) value;
        isNull = value == null;
        hasCachedValue = false;
        cachedValue = null;
    }

    @Override
    public void setNullValue()
    {
        super.setNullValue();
        data = null;
    }

    @Override
    public Object getObject() throws SQLException
    {
        return isNull ? null : data;
    }

    @Override
    public byte[] getBytes(int maxLength, ByteEncoding encoding, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        return java.util.Arrays.copyOf(data, maxLength == -1 ? data.length : Math.min(maxLength, data.length));
    }

    @Override
    public String getStringLimited(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        if (!hasCachedValue) {
            StringBuilder b = new StringBuilder(data.length * 2);
            for (byte x : data)
                b.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
            cachedValue = b.toString().toUpperCase();
            hasCachedValue = true;
        }
        String s = (String) cachedValue;
        return maxLength >= 0 && s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    @Override
    public BaseData cloneData() throws SQLException
    {
        AbstractBinaryValue v = new AbstractBinaryValue();
        v.setConnection(connection);
        v.type = type;
        v.setObject(type, isNull ? null : data.clone());
        return v;
    }
}
