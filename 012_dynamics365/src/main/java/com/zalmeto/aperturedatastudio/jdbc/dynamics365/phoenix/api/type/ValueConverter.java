package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** Converts date/time values to and from their RFC 3339 text and the Calendar form Olingo v2 takes. */
public final class ValueConverter
{
    private ValueConverter()
    {
    }

    /** A midnight value at offset zero as a full-date (2024-03-01); any other as a date-time with offset. */
    public static String formatDateTime(DateTimeValue value)
    {
        OffsetDateTime time = Instant.ofEpochSecond(value.getEpochSeconds(), value.getNanos())
                .atOffset(ZoneOffset.ofTotalSeconds(value.getOffsetSeconds()));
        if (value.getOffsetSeconds() == 0 && time.toLocalTime().equals(LocalTime.MIDNIGHT))
            return time.toLocalDate().toString();
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(time);
    }

    /** Parses a full-date (as midnight UTC) or a date-time with offset. */
    public static DateTimeValue parseDateTime(String text)
    {
        if (text.length() <= 10)
            return new DateTimeValue(LocalDate.parse(text).toEpochSecond(LocalTime.MIDNIGHT, ZoneOffset.UTC), 0, 0);
        OffsetDateTime time = OffsetDateTime.parse(text);
        return new DateTimeValue(time.toEpochSecond(), time.getNano(), time.getOffset().getTotalSeconds());
    }

    /** The value as a Calendar in its own offset, with its milliseconds. */
    public static Calendar toEdmValue(DateTimeValue value)
    {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(value.getOffsetSeconds())));
        calendar.setTimeInMillis(value.getEpochSeconds() * 1000L + value.getNanos() / 1000000);
        return calendar;
    }
}
