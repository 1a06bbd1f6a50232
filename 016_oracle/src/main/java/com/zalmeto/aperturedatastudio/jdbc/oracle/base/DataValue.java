package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * A bound value with its java.sql.Types code, converted on demand to the form an encoder needs.
 */
public class DataValue {
    protected Object value;
    protected int type;

    public DataValue(Object value, int type) {
        this.value = value;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public boolean isNull() {
        return value == null;
    }

    public BigDecimal getNumber(BaseExceptions exceptions) throws SQLException {
        try {
            return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw exceptions.createException(6002, new String[] { String.valueOf(value) }, "22018", 0);
        }
    }

    public float getFloat(BaseExceptions exceptions) throws SQLException {
        return getNumber(exceptions).floatValue();
    }

    public double getDouble(BaseExceptions exceptions) throws SQLException {
        return value instanceof Number ? ((Number) value).doubleValue() : getNumber(exceptions).doubleValue();
    }

    /** The value as text; charsetForm is not needed for the conversion itself. */
    public String getString(int charsetForm, BaseExceptions exceptions) throws SQLException {
        if (value instanceof byte[])
            throw exceptions.createException(6002, new String[] { "byte[]" }, "22018", 0);
        return value.toString();
    }

    public byte[] getBytes(int charsetForm, BaseExceptions exceptions) throws SQLException {
        if (value instanceof byte[])
            return (byte[]) value;
        throw exceptions.createException(6002, new String[] { value.getClass().getName() }, "22018", 0);
    }

    /** The value as a timestamp; text is read in JDBC escape form (yyyy-mm-dd hh:mm:ss[.f...]). */
    public NumberBuffer getTimestamp(int sqlType, BaseExceptions exceptions) throws SQLException {
        try {
            if (value instanceof Timestamp)
                return new NumberBuffer(((Timestamp) value).toLocalDateTime());
            if (value instanceof LocalDateTime)
                return new NumberBuffer((LocalDateTime) value);
            return new NumberBuffer(Timestamp.valueOf(value.toString().trim()).toLocalDateTime());
        } catch (IllegalArgumentException e) {
            throw exceptions.createException(6002, new String[] { String.valueOf(value) }, "22007", 0);
        }
    }

    public static byte[] encodeString(String s, String encoding, BaseExceptions exceptions) throws SQLException {
        try {
            return s.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw exceptions.wrap(e);
        }
    }

}
