package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.HexCodec;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * One value of a row or parameter, of a kind (sqlType: the constants below, or a driver's own
 * kind such as 60 for a time with zone), with the JDBC conversions every getter of a result set or
 * callable statement needs. Subclasses hold the value; the conversions here read getObject().
 * A value that cannot be converted fails with 6024.
 */
public abstract class DataValue {

    public static final int BOOLEAN = 1, BYTE = 2, SHORT = 3, INT = 4, LONG = 5, FLOAT = 6, DOUBLE = 7, DECIMAL = 8,
            BYTES = 9, STRING = 10, DATE = 11, TIME = 12, TIMESTAMP = 13, OBJECT = 16, TEXT = 18;

    public BaseConnection connection;

    /** The kind of value held. */
    public int sqlType;

    public boolean isNull = true;

    public int getType() {
        return sqlType;
    }

    /** The value as a Java object; null for SQL NULL. */
    public abstract Object getObject() throws SQLException;

    /** Takes a value of this value's kind; null is SQL NULL. */
    public abstract void setValue(Object value) throws SQLException;

    public abstract DataValue copyValue() throws SQLException;

    public void setNull(int length) throws SQLException {
        setValue(null);
    }

    /** Takes over the null state of the source; subclasses copy the value. */
    public void copyFrom(DataValue source) throws SQLException {
        isNull = source.isNull;
    }

    /** The value as text. */
    public String formatString() throws SQLException {
        Object o = getObject();
        if (o == null) return null;
        if (o instanceof byte[]) {
            StringBuilder sb = new StringBuilder();
            for (byte b : (byte[]) o) sb.append(String.format("%02X", b));
            return sb.toString();
        }
        if (o instanceof BigDecimal) return ((BigDecimal) o).toPlainString();
        return o.toString();
    }

    /** Writes the null flag and the value as text. */
    public void writeData(ValueWriter writer) throws SQLException {
        writer.writeBoolean(isNull);
        if (!isNull) writer.writeString(formatString());
    }

    /** Reads what writeData wrote. */
    public void readData(ValueReader reader) throws SQLException {
        isNull = reader.readBoolean();
        setValue(isNull ? null : convertText(reader.readString()));
    }

    /** The value of this kind written as text (readData); kinds without a text form keep the text. */
    protected Object convertText(String text) {
        switch (sqlType) {
            case BOOLEAN: return Boolean.valueOf(text);
            case BYTE: case SHORT: case INT: return Integer.valueOf(text);
            case LONG: return Long.valueOf(text);
            case FLOAT: case DOUBLE: return Double.valueOf(text);
            case DECIMAL: return new BigDecimal(text);
            case DATE: return Date.valueOf(text);
            case TIME: return Time.valueOf(text);
            case TIMESTAMP: return Timestamp.valueOf(text);
            case BYTES: return HexCodec.decodeHex(text);
            default: return text;
        }
    }

    private static SQLException conversion(BaseExceptions exceptions, Exception cause) {
        SQLException e = exceptions == null ? new SQLException("Value conversion failed", "22018")
                : exceptions.createException(6024);
        if (cause != null) e.initCause(cause);
        return e;
    }

    private Object value(BaseExceptions exceptions) throws SQLException {
        return isNull ? null : getObject();
    }

    /** The text of the value, cut to maxLength characters unless that is -1. */
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException {
        if (isNull) return null;
        String s = formatString();
        return maxLength >= 0 && s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    public boolean getBoolean(BaseExceptions exceptions) throws SQLException {
        Object o = value(exceptions);
        if (o == null) return false;
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) return ((Number) o).doubleValue() != 0;
        String s = o.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equals("1")) return true;
        if (s.equalsIgnoreCase("false") || s.equals("0")) return false;
        throw conversion(exceptions, null);
    }

    private BigDecimal decimal(BaseExceptions exceptions) throws SQLException {
        Object o = value(exceptions);
        if (o == null) return null;
        try {
            if (o instanceof BigDecimal) return (BigDecimal) o;
            if (o instanceof Boolean) return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
            if (o instanceof Double || o instanceof Float) return BigDecimal.valueOf(((Number) o).doubleValue());
            if (o instanceof Number) return BigDecimal.valueOf(((Number) o).longValue());
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            throw conversion(exceptions, e);
        }
    }

    public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
        return decimal(exceptions);
    }

    public long getLong(BaseExceptions exceptions) throws SQLException {
        Object o = value(exceptions);
        if (o == null) return 0;
        if (o instanceof Number && !(o instanceof BigDecimal)) return ((Number) o).longValue();
        try {
            return decimal(exceptions).longValueExact();
        } catch (ArithmeticException e) {
            BigDecimal d = decimal(exceptions);
            if (d.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0 || d.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) < 0)
                throw conversion(exceptions, e);
            return d.longValue();
        }
    }

    public int getInt(BaseExceptions exceptions) throws SQLException {
        long v = getLong(exceptions);
        if (v > Integer.MAX_VALUE || v < Integer.MIN_VALUE) throw conversion(exceptions, null);
        return (int) v;
    }

    public short getShort(BaseExceptions exceptions) throws SQLException {
        long v = getLong(exceptions);
        if (v > Short.MAX_VALUE || v < Short.MIN_VALUE) throw conversion(exceptions, null);
        return (short) v;
    }

    public byte getByte(BaseExceptions exceptions) throws SQLException {
        long v = getLong(exceptions);
        if (v > Byte.MAX_VALUE || v < Byte.MIN_VALUE) throw conversion(exceptions, null);
        return (byte) v;
    }

    public double getDouble(BaseExceptions exceptions) throws SQLException {
        Object o = value(exceptions);
        if (o == null) return 0;
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof Boolean) return (Boolean) o ? 1 : 0;
        try {
            return Double.parseDouble(o.toString().trim());
        } catch (NumberFormatException e) {
            throw conversion(exceptions, e);
        }
    }

    public float getFloat(BaseExceptions exceptions) throws SQLException {
        return (float) getDouble(exceptions);
    }

    /** Binary values as they are, text as its UTF-8 bytes; cut to maxLength unless that is -1. */
    public byte[] getBytes(int maxLength, BaseExceptions exceptions) throws SQLException {
        Object o = value(exceptions);
        if (o == null) return null;
        byte[] b = o instanceof byte[] ? (byte[]) o : o.toString().getBytes(StandardCharsets.UTF_8);
        if (maxLength >= 0 && b.length > maxLength) {
            byte[] cut = new byte[maxLength];
            System.arraycopy(b, 0, cut, 0, maxLength);
            return cut;
        }
        return b;
    }

    /** The value as a point in time with nanoseconds. */
    public TimeValue getDateTime(int column, BaseExceptions exceptions) throws SQLException {
        return getDateTime(column, null, exceptions);
    }

    /** Text is read in the calendar's zone (the default zone without one). */
    public TimeValue getDateTime(int column, Calendar calendar, BaseExceptions exceptions) throws SQLException {
        Object o = value(exceptions);
        if (o == null) return null;
        if (o instanceof TimeValue) return (TimeValue) o;
        if (o instanceof Timestamp) return new TimeValue(((Timestamp) o).getTime(), ((Timestamp) o).getNanos());
        if (o instanceof java.util.Date) return new TimeValue(((java.util.Date) o).getTime(), (int) Math.floorMod(((java.util.Date) o).getTime(), 1000L) * 1000000);
        if (o instanceof Number) return new TimeValue(((Number) o).longValue(), (int) Math.floorMod(((Number) o).longValue(), 1000L) * 1000000);
        try {
            return TimeValue.parse(o.toString().trim(), calendar);
        } catch (IllegalArgumentException e) {
            throw conversion(exceptions, e);
        }
    }

    public TimeValue getTimeValue() throws SQLException {
        return getDateTime(-1, null);
    }

    public Timestamp getTimestamp(BaseExceptions exceptions) throws SQLException {
        return getTimestamp(null, exceptions);
    }

    public Timestamp getTimestamp(Calendar calendar, BaseExceptions exceptions) throws SQLException {
        TimeValue t = getDateTime(-1, calendar, exceptions);
        if (t == null) return null;
        Timestamp ts = new Timestamp(t.getMillis());
        ts.setNanos(t.getNanos());
        return ts;
    }

    public Timestamp getTimestamp() throws SQLException {
        return getTimestamp(null, null);
    }

    public Date getDate(Calendar calendar, BaseExceptions exceptions) throws SQLException {
        TimeValue t = getDateTime(-1, calendar, exceptions);
        if (t == null) return null;
        Calendar c = calendar == null ? Calendar.getInstance() : (Calendar) calendar.clone();
        c.setTimeInMillis(t.getMillis());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return new Date(c.getTimeInMillis());
    }

    public Time getTime(int column, BaseExceptions exceptions) throws SQLException {
        return getTime(column, null, exceptions);
    }

    public Time getTime(int column, Calendar calendar, BaseExceptions exceptions) throws SQLException {
        TimeValue t = getDateTime(column, calendar, exceptions);
        if (t == null) return null;
        Calendar c = calendar == null ? Calendar.getInstance() : (Calendar) calendar.clone();
        c.setTimeInMillis(t.getMillis());
        c.set(1970, Calendar.JANUARY, 1);
        return new Time(c.getTimeInMillis());
    }

    public Time getTime() throws SQLException {
        return getTime(-1, null, null);
    }

    public Time toTime() throws SQLException {
        return getTime();
    }
}
