package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

/**
 * Reads ISO 8601 dates and timestamps and epoch numbers as sent by services.
 */
public final class DateTimeParser {

    /** Date, then optionally 'T' or ' ', a time with fraction, and an offset (Z or +hh:mm). */
    private static final DateTimeFormatter ISO = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE)
            .optionalStart().appendLiteral('T').optionalEnd()
            .optionalStart().appendLiteral(' ').optionalEnd()
            .optionalStart().append(DateTimeFormatter.ISO_LOCAL_TIME)
            .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
            .optionalEnd()
            .toFormatter();

    private DateTimeParser() {
    }

    /**
     * The text as { epoch seconds, nanoseconds, offset seconds } in UTC, or null for blank text.
     * Parts 1 keeps the date only (the time is dropped); other values keep date and time. Text
     * without an offset takes defaultOffset seconds.
     */
    public static long[] parseIsoTimestamp(String text, int parts, int defaultOffset) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        try {
            TemporalAccessor t = ISO.parse(value);
            LocalDate date = LocalDate.from(t);
            LocalDateTime local = (parts != 1 && t.isSupported(ChronoField.HOUR_OF_DAY))
                    ? LocalDateTime.of(date, java.time.LocalTime.from(t)) : date.atStartOfDay();
            int offset = t.isSupported(ChronoField.OFFSET_SECONDS) ? t.get(ChronoField.OFFSET_SECONDS) : defaultOffset;
            OffsetDateTime odt = local.atOffset(ZoneOffset.ofTotalSeconds(offset));
            return new long[] { odt.toEpochSecond(), odt.getNano(), offset };
        } catch (java.time.DateTimeException e) {
            throw new ParseException(value, 0);
        }
    }

    /** A number of epoch units (may have a fraction) times factor, as a whole number. */
    public static long parseEpochMillis(String text, int factor) throws ParseException {
        try {
            return new java.math.BigDecimal(text.trim()).multiply(java.math.BigDecimal.valueOf(factor)).longValue();
        } catch (NumberFormatException e) {
            throw new ParseException(text, 0);
        }
    }
}
