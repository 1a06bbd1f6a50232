package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.Timestamp;
import java.util.Calendar;

/** A point in time to the nanosecond, as the date and time values give it out. */
public class DateTimeValue
{
    private final long millis;
    private final int nanos;

    /** millis since 1970 UTC; nanos, the nanoseconds of its second. */
    public DateTimeValue(long millis, int nanos)
    {
        this.millis = millis;
        this.nanos = nanos;
    }

    /** The time of the calendar with the nanoseconds of its second given by nanos. */
    public DateTimeValue(Calendar calendar, int nanos)
    {
        this(calendar.getTimeInMillis(), nanos);
    }

    /**
     * The time given by its fields (month from 0, fields past their range roll over, e.g. a day's
     * seconds in second) in the calendar's time zone, with nanos as the nanoseconds of its second.
     */
    public DateTimeValue(int year, int month, int day, int hour, int minute, int second, int nanos, Calendar calendar)
    {
        this(fieldsToMillis(year, month, day, hour, minute, second, (Calendar) calendar.clone()), nanos);
    }

    private static long fieldsToMillis(int year, int month, int day, int hour, int minute, int second, Calendar cal)
    {
        cal.clear();
        cal.setLenient(true);
        cal.set(year, month, day, hour, minute, second);
        return cal.getTimeInMillis();
    }

    /** The milliseconds since 1970 UTC. */
    public long getMillis()
    {
        return millis;
    }

    public int getNanos()
    {
        return nanos;
    }

    Timestamp timestamp()
    {
        Timestamp t = new Timestamp(millis);
        t.setNanos(nanos);
        return t;
    }

    /** yyyy-mm-dd hh:mm:ss.fffffffff, the JDBC escape form. */
    public String toStandardString()
    {
        return timestamp().toString();
    }

    /** yyyy-mm-dd hh:mm:ss, then a dot and scale digits of the fraction when scale is above 0. */
    public String toString(int scale)
    {
        String s = toStandardString().substring(0, 19);
        return scale > 0 ? s + "." + String.format("%09d", nanos).substring(0, Math.min(9, scale)) : s;
    }

    /** The standard form with precision digits of the fraction (all nine for -1); buffer is scratch space. */
    public String format(char[] buffer, int precision)
    {
        return precision < 0 ? toStandardString() : toString(precision);
    }

    /** The value of yyyy-mm-dd[ hh:mm:ss[.f...]]; other text throws IllegalArgumentException. */
    public static DateTimeValue parse(String text)
    {
        String s = text.trim();
        Timestamp t = Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
        return new DateTimeValue(t.getTime(), t.getNanos());
    }

    public static DateTimeValue valueOf(String text)
    {
        return parse(text);
    }

    /** As parse, with the connection's error 6024 for text that is not a date and time. */
    public static DateTimeValue fromString(String text, BaseConnection connection) throws java.sql.SQLException
    {
        try {
            return parse(text);
        } catch (IllegalArgumentException e) {
            throw (connection != null && connection.exceptions != null ? connection.exceptions : new BaseExceptions()).createException(6024);
        }
    }
}
