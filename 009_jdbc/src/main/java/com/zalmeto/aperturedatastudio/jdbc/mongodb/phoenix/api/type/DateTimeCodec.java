package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;

/**
 * The text forms of dates and times behind DateTimeUtil: yyyy-MM-dd, HH:mm:ss and
 * yyyy-MM-dd HH:mm:ss. Text that is no date or time is the SQL error "invalid datetime format"
 * (3407). The calendar and buffer are the caller's, used under its lock.
 */
final class DateTimeCodec {

    private static final Pattern TIMESTAMP =
            Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})(?:[ T](\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,9}))?)?");

    private DateTimeCodec() {
    }

    /** A date, or a date with a time of day and up to nine fraction digits, in UTC. */
    static LongValue parseTime(String text) throws PhoenixException {
        Matcher m = text == null ? null : TIMESTAMP.matcher(text.trim());
        if (m == null || !m.matches()) {
            throw ErrorFactory.error(3407, text);
        }
        GregorianCalendar cal = new GregorianCalendar(com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils.UTC);
        cal.clear();
        cal.setLenient(false);
        int nanos = 0;
        try {
            cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
            if (m.group(4) != null) {
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
                cal.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
                cal.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
                if (m.group(7) != null) {
                    String f = (m.group(7) + "00000000").substring(0, 9);
                    nanos = Integer.parseInt(f);
                }
            }
            return new LongValue(Math.floorDiv(cal.getTimeInMillis(), 1000L), nanos, 0);
        } catch (IllegalArgumentException e) {
            throw ErrorFactory.error(3407, text);
        }
    }

    /** The seconds of the time HH:mm:ss on 1970-01-01 in the calendar's zone. */
    static int parseSeconds(String text, GregorianCalendar calendar) {
        if (!text.matches("\\d{2}:\\d{2}:\\d{2}")) {
            throw ErrorFactory.error(3407, text);
        }
        int hour = Integer.parseInt(text.substring(0, 2));
        int minute = Integer.parseInt(text.substring(3, 5));
        int second = Integer.parseInt(text.substring(6, 8));
        if (hour > 23 || minute > 59 || second > 59) {
            throw ErrorFactory.error(3407, text);
        }
        calendar.clear();
        calendar.set(1970, Calendar.JANUARY, 1, hour, minute, second);
        return (int) Math.floorDiv(calendar.getTimeInMillis(), 1000L);
    }

    private static int put(char[] buffer, int at, int value, int digits) {
        for (int i = digits - 1; i >= 0; i--, value /= 10) {
            buffer[at + i] = (char) ('0' + value % 10);
        }
        return at + digits;
    }

    private static int date(char[] buffer, GregorianCalendar calendar) {
        int at = put(buffer, 0, calendar.get(Calendar.YEAR), 4);
        buffer[at++] = '-';
        at = put(buffer, at, calendar.get(Calendar.MONTH) + 1, 2);
        buffer[at++] = '-';
        return put(buffer, at, calendar.get(Calendar.DAY_OF_MONTH), 2);
    }

    /** yyyy-MM-dd of the millis in the calendar's zone. */
    static String formatDate(long millis, GregorianCalendar calendar, char[] buffer) {
        calendar.setTimeInMillis(millis);
        return new String(buffer, 0, date(buffer, calendar));
    }

    /** yyyy-MM-dd HH:mm:ss.SSS of the millis in the calendar's zone. */
    static String formatTimestamp(long millis, GregorianCalendar calendar, char[] buffer) {
        calendar.setTimeInMillis(millis);
        int at = date(buffer, calendar);
        buffer[at++] = ' ';
        at = put(buffer, at, calendar.get(Calendar.HOUR_OF_DAY), 2);
        buffer[at++] = ':';
        at = put(buffer, at, calendar.get(Calendar.MINUTE), 2);
        buffer[at++] = ':';
        at = put(buffer, at, calendar.get(Calendar.SECOND), 2);
        buffer[at++] = '.';
        at = put(buffer, at, calendar.get(Calendar.MILLISECOND), 3);
        return new String(buffer, 0, at);
    }
}
