package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Date and time helpers of the SQL layer (HSQLDB's HsqlDateTime): zone offsets and the SQL
 * timestamp text form yyyy-MM-dd HH:mm:ss.SSS.
 */
public final class SqlFormat {

    private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private SqlFormat() {
    }

    /** The instant millis as the wall-clock millis of the calendar's zone. */
    public static long epochMillisFor(Calendar calendar, long millis) {
        return millis + calendar.getTimeZone().getOffset(millis);
    }

    /** The calendar zone's current offset from UTC in seconds. */
    public static int offsetSeconds(Calendar calendar) {
        return calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / 1000;
    }

    /** The instant in the default zone as SQL timestamp text. */
    public static String formatTimestamp(long millis) {
        return new SimpleDateFormat(TIMESTAMP_PATTERN).format(new java.util.Date(millis));
    }

    /** The instant of SQL timestamp text yyyy-MM-dd HH:mm:ss[.f...] in the default zone. */
    public static long parseMillis(String text) {
        try {
            return Timestamp.valueOf(text.trim()).getTime();
        } catch (IllegalArgumentException | NullPointerException e) {
            throw SqlErrors.createError(3407, text);
        }
    }
}
