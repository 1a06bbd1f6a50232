package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import com.zalmeto.aperturedatastudio.jdbc.hive.util.DriverConfig;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * One column value of a row: the type code, the null flag and the conversions a result set asks
 * for. Each typed subclass supplies its text form, and the other getters convert from it unless the
 * subclass has a better one.
 */
public abstract class CommandHandler implements Cloneable {
    public BaseConnection connection;
    public int type;
    public boolean isNull;
    public boolean valueIsNull; // the null flag as the server2 column readers set it

    protected CommandHandler(BaseConnection connection, int type) {
        this.connection = connection;
        this.type = type;
    }

    public int getType() { return type; }

    public boolean isNull() { return isNull || valueIsNull; }

    public void setNull() { isNull = true; }

    /** Only the cells of locally built results take values; a value read from the server does not. */
    public void setString(String value) { throw new IllegalStateException("read-only value"); }

    public void setInt(int value) { setString(Integer.toString(value)); }

    public void setShort(short value) { setInt(value); }

    public abstract String getString(int scale, BaseExceptions exceptions) throws SQLException;

    public String getStringValue(int scale, BaseExceptions exceptions) throws SQLException {
        return getString(scale, exceptions);
    }

    /** The text form of the value, as a literal is written. */
    public String toText() throws SQLException {
        return getString(-1, connection != null ? connection.getExceptions() : null);
    }

    public Object getObject(BaseExceptions exceptions) throws SQLException {
        return getString(-1, exceptions);
    }

    /** A copy that keeps the present value when the row moves on. */
    public CommandHandler copy() throws SQLException {
        try {
            CommandHandler c = (CommandHandler) super.clone();
            c.copyFrom(this);
            return c;
        } catch (CloneNotSupportedException e) {
            throw connection.getExceptions().wrap(e);
        }
    }

    /** Takes over the value of another handler of the same kind. */
    protected void copyFrom(CommandHandler other) throws SQLException {
        this.type = other.type;
        this.isNull = other.isNull;
        this.valueIsNull = other.valueIsNull;
    }

    private String text(BaseExceptions exceptions) throws SQLException {
        String s = getString(-1, exceptions);
        return s == null ? null : s.trim();
    }

    private SQLException conversion(BaseExceptions exceptions) {
        return (exceptions != null ? exceptions : connection.getExceptions()).createException(6024);
    }

    public boolean getBoolean(BaseExceptions exceptions) throws SQLException {
        String s = text(exceptions);
        if (s == null) return false;
        if (s.equalsIgnoreCase("true")) return true;
        if (s.equalsIgnoreCase("false")) return false;
        return getDouble(exceptions) != 0;
    }

    public byte getByte(BaseExceptions exceptions) throws SQLException { return (byte) getLong(exceptions); }
    public short getShort(BaseExceptions exceptions) throws SQLException { return (short) getLong(exceptions); }
    public int getInt(BaseExceptions exceptions) throws SQLException { return (int) getLong(exceptions); }

    public long getLong(BaseExceptions exceptions) throws SQLException {
        BigDecimal d = getBigDecimal(exceptions);
        return d == null ? 0 : d.longValue();
    }

    public float getFloat(BaseExceptions exceptions) throws SQLException { return (float) getDouble(exceptions); }

    public double getDouble(BaseExceptions exceptions) throws SQLException {
        String s = text(exceptions);
        if (s == null) return 0;
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { throw conversion(exceptions); }
    }

    public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
        String s = text(exceptions);
        if (s == null) return null;
        try { return new BigDecimal(s); } catch (NumberFormatException e) { throw conversion(exceptions); }
    }

    public byte[] getBytes(int maxFieldSize, DriverConfig driverConfig, BaseExceptions exceptions) throws SQLException {
        String s = getString(-1, exceptions);
        if (s == null) return null;
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (maxFieldSize > 0 && b.length > maxFieldSize) b = java.util.Arrays.copyOf(b, maxFieldSize);
        return b;
    }

    public DateTimeValue getDateTimeValue(int scale, BaseExceptions exceptions) throws SQLException {
        String s = text(exceptions);
        if (s == null) return null;
        try { return DateTimeValue.parse(s, connection); } catch (IllegalArgumentException e) { throw conversion(exceptions); }
    }

    public Date getDate(int scale, BaseExceptions exceptions) throws SQLException {
        DateTimeValue v = getDateTimeValue(scale, exceptions);
        return v == null ? null : v.toDate();
    }

    public Date getDate(int scale, Calendar cal, BaseExceptions exceptions) throws SQLException {
        return getCalendarDate(scale, cal, exceptions);
    }

    public Date getCalendarDate(int scale, Calendar cal, BaseExceptions exceptions) throws SQLException {
        return applyCalendar(getDate(scale, exceptions), cal, false);
    }

    public Time getTime(int scale, BaseExceptions exceptions) throws SQLException {
        DateTimeValue v = getDateTimeValue(scale, exceptions);
        return v == null ? null : v.toTime();
    }

    public Time getTime(int scale, Calendar cal, BaseExceptions exceptions) throws SQLException {
        return getCalendarTime(scale, cal, exceptions);
    }

    public Time getCalendarTime(int scale, Calendar cal, BaseExceptions exceptions) throws SQLException {
        Time t = getTime(scale, exceptions);
        return t == null ? null : new Time(applyCalendar(new Date(t.getTime()), cal, true).getTime());
    }

    public DriverTimestamp getTimestamp(int scale, BaseExceptions exceptions) throws SQLException {
        DateTimeValue v = getDateTimeValue(scale, exceptions);
        return v == null ? null : v.toTimestamp();
    }

    public Timestamp getTimestamp(Calendar cal, BaseExceptions exceptions) throws SQLException {
        return getCalendarTimestamp(cal, exceptions);
    }

    public Timestamp getCalendarTimestamp(Calendar cal, BaseExceptions exceptions) throws SQLException {
        DriverTimestamp t = getTimestamp(-1, exceptions);
        if (t == null || cal == null) return t;
        Timestamp r = new Timestamp(applyCalendar(new Date(t.getTime()), cal, true).getTime());
        r.setNanos(t.getNanos());
        return r;
    }

    /**
     * Reads the fields of a value taken in the default time zone again in the calendar's zone.
     * keepTime false drops the time of day, as a DATE has none.
     */
    protected Date applyCalendar(Date value, Calendar cal, boolean keepTime) {
        if (value == null || cal == null) return value;
        Calendar local = Calendar.getInstance();
        local.setTime(value);
        Calendar target = (Calendar) cal.clone();
        target.clear();
        target.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        if (keepTime) {
            target.set(Calendar.HOUR_OF_DAY, local.get(Calendar.HOUR_OF_DAY));
            target.set(Calendar.MINUTE, local.get(Calendar.MINUTE));
            target.set(Calendar.SECOND, local.get(Calendar.SECOND));
            target.set(Calendar.MILLISECOND, local.get(Calendar.MILLISECOND));
        }
        return new Date(target.getTimeInMillis());
    }
}
