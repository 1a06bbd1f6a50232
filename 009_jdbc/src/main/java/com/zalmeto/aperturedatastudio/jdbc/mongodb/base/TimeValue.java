package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.Timestamp;
import java.util.Calendar;

/** A point in time to the nanosecond: milliseconds since 1970 and the nanoseconds of its second. */
public class TimeValue {
    private final long millis;
    private final int nanos;

    public TimeValue(long millis, int nanos) {
        this.millis = millis;
        this.nanos = nanos;
    }

    /** The fields in the calendar's zone; month is 0-based and seconds may exceed a minute. */
    public TimeValue(int year, int month, int day, int hour, int minute, long seconds, int nanos, Calendar calendar) {
        Calendar c = (Calendar) calendar.clone();
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        this.millis = c.getTimeInMillis() + seconds * 1000L + nanos / 1000000;
        this.nanos = nanos;
    }

    /** JDBC timestamp, date or time text (yyyy-mm-dd[ hh:mm:ss[.f...]] or hh:mm:ss). */
    public static TimeValue parse(String text, Calendar calendar) {
        Timestamp ts;
        if (text.length() <= 10 && text.indexOf('-') > 0) ts = Timestamp.valueOf(text + " 00:00:00");
        else if (text.indexOf('-') < 0 && text.indexOf(':') > 0) ts = Timestamp.valueOf("1970-01-01 " + text);
        else ts = Timestamp.valueOf(text.replace('T', ' '));
        long millis = ts.getTime();
        if (calendar != null) {
            millis += Calendar.getInstance().getTimeZone().getOffset(millis) - calendar.getTimeZone().getOffset(millis);
        }
        return new TimeValue(millis, ts.getNanos());
    }

    public long getMillis() {
        return millis;
    }

    public int getNanos() {
        return nanos;
    }

    @Override
    public String toString() {
        Timestamp ts = new Timestamp(millis);
        ts.setNanos(nanos);
        return ts.toString();
    }
}
