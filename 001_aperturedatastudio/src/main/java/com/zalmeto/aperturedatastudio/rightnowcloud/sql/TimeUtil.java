package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The date, time and timestamp values of an instant, as the engine keeps
 * them: a date at local midnight, a time on 1970-01-01.
 */
public class TimeUtil {

    private static final Calendar calendar = Calendar.getInstance();

    /** The date of the instant, at midnight of the local time zone. */
    public static Date toDate(long millis) {
        synchronized(calendar) {
            calendar.clear();
            calendar.setTimeInMillis(millis);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return new Date(calendar.getTimeInMillis());
        }
    }

    /** The time of day of the instant, on 1970-01-01 of the local time zone, in milliseconds. */
    public static long toTime(long millis) {
        synchronized(calendar) {
            calendar.clear();
            calendar.setTimeInMillis(millis);
            calendar.set(1970, Calendar.JANUARY, 1);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTimeInMillis();
        }
    }

    public static Timestamp toTimestamp(long millis) {
        return new Timestamp(millis);
    }
}
