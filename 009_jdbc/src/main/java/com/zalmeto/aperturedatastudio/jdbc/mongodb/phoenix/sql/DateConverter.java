package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Calendar;

/**
 * Date-time arithmetic of the engine. Its timestamps count the wall-clock time as if it were UTC.
 */
public final class DateConverter {

    private static final long MILLIS_PER_DAY = 86400000L;

    private DateConverter() {
    }

    /**
     * The milliseconds of a 'yyyy-mm-dd[ hh:mm:ss[.fffffffff]]' text; SQL state 22007 when the
     * text is no timestamp.
     */
    public static long parseTimestampMillis(String text) {
        String s = text == null ? "" : text.trim();
        try {
            LocalDateTime t = s.length() <= 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s.replace(' ', 'T'));
            return t.toEpochSecond(ZoneOffset.UTC) * 1000L + t.getNano() / 1000000;
        } catch (DateTimeParseException e) {
            throw ErrorFactory.error(3407, text);
        }
    }

    /** The milliseconds since midnight, in the calendar's time zone, of the instant millis. */
    public static long millisOfDay(Calendar calendar, long millis) {
        return Math.floorMod(millis + calendar.getTimeZone().getOffset(millis), MILLIS_PER_DAY);
    }

    /** The offset from UTC, in seconds, of the calendar's time zone at the calendar's time. */
    public static int zoneOffsetSeconds(Calendar calendar) {
        return (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 1000;
    }
}
