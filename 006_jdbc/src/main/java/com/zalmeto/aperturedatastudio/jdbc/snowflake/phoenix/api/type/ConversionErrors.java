package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.hsqldb.error.ErrorCode;

/**
 * The checked date and time conversions behind DateTimeText: text that is no date or time is the SQL
 * error "invalid datetime format" (22007). The calendar and buffer are the caller's, used under
 * its lock.
 */
public final class ConversionErrors {
    private ConversionErrors() {
    }

    private static PhoenixException invalid(String text) {
        return SqlErrors.createError(ErrorCode.X_22007, text);
    }

    /** A date yyyy-mm-dd, checked: the seconds of its midnight in StringUtils.TIME_ZONE. */
    public static LongSeconds parseDate(String text) throws PhoenixException {
        if (text == null || !text.matches("\\d{4}-\\d{2}-\\d{2}"))
            throw invalid(text);
        try {
            long seconds = java.time.LocalDate.parse(text).atStartOfDay(StringUtils.TIME_ZONE.toZoneId()).toEpochSecond();
            return new DateTimeValue(seconds, 0);
        } catch (java.time.format.DateTimeParseException e) {
            throw invalid(text);
        }
    }

    /** The seconds of the time HH:mm:ss on 1970-01-01 in the calendar's zone. */
    public static int parseTime(String text, GregorianCalendar calendar) {
        if (!text.matches("\\d{2}:\\d{2}:\\d{2}"))
            throw new IllegalArgumentException(text);
        int hour = Integer.parseInt(text.substring(0, 2));
        int minute = Integer.parseInt(text.substring(3, 5));
        int second = Integer.parseInt(text.substring(6, 8));
        if (hour > 23 || minute > 59 || second > 59)
            throw new IllegalArgumentException(text);
        calendar.clear();
        calendar.set(1970, Calendar.JANUARY, 1, hour, minute, second);
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    private static int put(char[] buffer, int at, int value, int digits) {
        for (int i = digits - 1; i >= 0; i--, value /= 10)
            buffer[at + i] = (char) ('0' + value % 10);
        return at + digits;
    }

    private static int time(char[] buffer, int at, GregorianCalendar calendar) {
        at = put(buffer, at, calendar.get(Calendar.HOUR_OF_DAY), 2);
        buffer[at++] = ':';
        at = put(buffer, at, calendar.get(Calendar.MINUTE), 2);
        buffer[at++] = ':';
        return put(buffer, at, calendar.get(Calendar.SECOND), 2);
    }

    /** HH:mm:ss of the millis in the calendar's zone. */
    public static String formatTime(long millis, GregorianCalendar calendar, char[] buffer) {
        calendar.setTimeInMillis(millis);
        return new String(buffer, 0, time(buffer, 0, calendar));
    }

    /** yyyy-MM-dd HH:mm:ss of the millis in the calendar's zone. */
    public static String formatTimestamp(long millis, GregorianCalendar calendar, char[] buffer) {
        calendar.setTimeInMillis(millis);
        int at = put(buffer, 0, calendar.get(Calendar.YEAR), 4);
        buffer[at++] = '-';
        at = put(buffer, at, calendar.get(Calendar.MONTH) + 1, 2);
        buffer[at++] = '-';
        at = put(buffer, at, calendar.get(Calendar.DAY_OF_MONTH), 2);
        buffer[at++] = ' ';
        return new String(buffer, 0, time(buffer, at, calendar));
    }
}
