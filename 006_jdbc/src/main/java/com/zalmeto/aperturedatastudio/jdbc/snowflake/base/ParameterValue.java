package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * The value of one parameter of a prepared statement, as the setter gave it, with the kind of
 * value it holds (getType: 10 text, 11 date, 12 time, 13 timestamp, 18 character large object,
 * else the java.sql.Types code of the value) and the SQL type it was set or registered as.
 */
public class ParameterValue {

    public static final int KIND_STRING = 10;
    public static final int KIND_DATE = 11;
    public static final int KIND_TIME = 12;
    public static final int KIND_TIMESTAMP = 13;

    /** The parameter's name, for a named parameter. */
    public String name;
    /** The SQL type (java.sql.Types) the parameter was set or registered with. */
    public int sqlType = Types.NULL;
    private Object value;
    private int kind = Types.NULL;
    private BaseData data;

    private void set(int kind, int sqlType, Object value) {
        this.kind = value == null ? Types.NULL : kind;
        this.sqlType = sqlType;
        this.value = value;
        this.data = null;
    }

    public void setString(String v) { set(KIND_STRING, Types.VARCHAR, v); }
    public void setBoolean(Boolean v) { set(Types.BOOLEAN, Types.BOOLEAN, v); }
    public void setByte(byte v) { set(Types.TINYINT, Types.TINYINT, (int) v); }
    public void setShort(short v) { set(Types.SMALLINT, Types.SMALLINT, (int) v); }
    public void setInt(int v) { set(Types.INTEGER, Types.INTEGER, v); }
    public void setLong(Long v) { set(Types.BIGINT, Types.BIGINT, v); }
    public void setFloat(float v) { set(Types.REAL, Types.REAL, (double) v); }
    public void setDouble(Double v) { set(Types.DOUBLE, Types.DOUBLE, v); }
    public void setBigDecimal(BigDecimal v) { set(Types.DECIMAL, Types.DECIMAL, v); }
    public void setBytes(byte[] v) { set(Types.VARBINARY, Types.VARBINARY, v); }

    /** A character large object (a Clob, Reader or text). */
    public void setClob(Object content) throws SQLException {
        set(ClobData.TYPE_CLOB, Types.CLOB, content);
        if (content != null) {
            data = new ClobData(content);
        }
    }

    /** A value of the given SQL type; a date, time or timestamp object is held as such. */
    public void setObject(int sqlType, Object v) {
        int k = v instanceof Timestamp ? KIND_TIMESTAMP : v instanceof Time ? KIND_TIME : v instanceof Date ? KIND_DATE
                : v instanceof String ? KIND_STRING : v instanceof BigDecimal ? Types.DECIMAL : v instanceof Boolean ? Types.BOOLEAN
                : v instanceof Long ? Types.BIGINT : v instanceof Number ? Types.DOUBLE : v instanceof byte[] ? Types.VARBINARY : Types.JAVA_OBJECT;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            k = Types.INTEGER;
        }
        set(k, sqlType, v);
    }

    /** A value of the same kind, type, name and value. */
    public ParameterValue copy() {
        ParameterValue v = new ParameterValue();
        v.name = name;
        v.sqlType = sqlType;
        v.value = value;
        v.kind = kind;
        v.data = data;
        return v;
    }

    public boolean isNull() { return value == null; }
    public int getType() { return kind; }
    public Object getObject() { return value; }

    /** The value as a BaseData: its kind as type, the value and its conversions. */
    public BaseData getData() throws SQLException {
        if (data == null) {
            data = new Data();
            data.type = kind;
            data.setObject(kind, value);
        }
        return data;
    }

    private SQLException conversion(BaseExceptions e) {
        return e.createException(6024);
    }

    public String getString(int maxLength, BaseExceptions e) throws SQLException {
        if (value == null) return null;
        String s = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8)
                : kind == ClobData.TYPE_CLOB ? ((ClobData) getData()).getString(-1, e, Boolean.TRUE) : value.toString();
        return maxLength >= 0 && s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    public BigDecimal getBigDecimal(BaseExceptions e) throws SQLException {
        if (value == null) return null;
        try {
            if (value instanceof BigDecimal) return (BigDecimal) value;
            if (value instanceof Boolean) return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
            if (value instanceof Double) return BigDecimal.valueOf((Double) value);
            if (value instanceof Float) return new BigDecimal(value.toString());
            if (value instanceof BigInteger) return new BigDecimal((BigInteger) value);
            if (value instanceof Number) return BigDecimal.valueOf(((Number) value).longValue());
            return new BigDecimal(getString(-1, e).trim());
        } catch (NumberFormatException x) {
            throw conversion(e);
        }
    }

    public double getDouble(BaseExceptions e) throws SQLException {
        if (value instanceof Number) return ((Number) value).doubleValue();
        return value == null ? 0 : getBigDecimal(e).doubleValue();
    }

    public long getLong(BaseExceptions e) throws SQLException {
        if (value instanceof Long || value instanceof Integer) return ((Number) value).longValue();
        return value == null ? 0 : getBigDecimal(e).longValue();
    }

    public int getInt(BaseExceptions e) throws SQLException {
        long l = getLong(e);
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) throw conversion(e);
        return (int) l;
    }

    public boolean getBoolean(BaseExceptions e) throws SQLException {
        if (value == null) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        String s = getString(-1, e).trim();
        if (s.equalsIgnoreCase("true") || s.equals("1")) return true;
        if (s.equalsIgnoreCase("false") || s.equals("0")) return false;
        throw conversion(e);
    }

    public byte[] getBytes(int maxLength, BaseExceptions e) throws SQLException {
        if (value == null) return null;
        byte[] b = value instanceof byte[] ? (byte[]) value : getString(-1, e).getBytes(StandardCharsets.UTF_8);
        return maxLength >= 0 && b.length > maxLength ? java.util.Arrays.copyOf(b, maxLength) : b;
    }

    /** The value as a point in time (text in JDBC timestamp, date or time form). */
    public DateTimeValue getDateTimeValue(BaseExceptions e) throws SQLException {
        if (value == null) return null;
        if (value instanceof Timestamp) return new DateTimeValue(((Timestamp) value).getTime(), ((Timestamp) value).getNanos());
        if (value instanceof java.util.Date) return new DateTimeValue(((java.util.Date) value).getTime(), 0);
        try {
            String s = getString(-1, e).trim();
            Timestamp t = s.indexOf(' ') > 0 ? Timestamp.valueOf(s) : s.indexOf(':') > 0 ? new Timestamp(Time.valueOf(s).getTime())
                    : new Timestamp(Date.valueOf(s).getTime());
            return new DateTimeValue(t.getTime(), t.getNanos());
        } catch (IllegalArgumentException x) {
            throw conversion(e);
        }
    }

    /** The value as a date; the date of a text is taken in the calendar's time zone when given. */
    public Date getDate(Calendar calendar, BaseExceptions e) throws SQLException {
        if (value == null) return null;
        if (value instanceof Date) return (Date) value;
        DateTimeValue t = getDateTimeValue(e);
        if (calendar == null || value instanceof java.util.Date) return new Date(t.getMillis());
        long local = t.getMillis() + java.util.TimeZone.getDefault().getOffset(t.getMillis());
        return new Date(local - calendar.getTimeZone().getOffset(local));
    }

    public Time getTime(BaseExceptions e) throws SQLException {
        if (value == null) return null;
        if (value instanceof Time) return (Time) value;
        return new Time(getDateTimeValue(e).getMillis());
    }

    /** The BaseData view of a parameter value. */
    private final class Data extends AbstractObjectValue {
        @Override public String getString(int maxLength, BaseExceptions e) throws SQLException { return ParameterValue.this.getString(maxLength, e); }
        @Override public Date getDate() throws SQLException { return ParameterValue.this.getDate(null, exceptions()); }
        @Override public Time getTime() throws SQLException { return ParameterValue.this.getTime(exceptions()); }
        @Override public DateTimeValue getDateTime() throws SQLException { return ParameterValue.this.getDateTimeValue(exceptions()); }
    }
}
