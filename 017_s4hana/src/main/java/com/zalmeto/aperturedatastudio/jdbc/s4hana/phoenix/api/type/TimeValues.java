package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.sql.types.SqlTime;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** Text and native forms of time values. */
public final class TimeValues {
    private TimeValues() { }

    /** Parses "HH:mm[:ss[.fffffffff]]". */
    public static SqlTime parse(String text) {
        LocalTime time = LocalTime.parse(text.trim());
        return new SqlTime(time.toSecondOfDay(), time.getNano());
    }

    /** Formats as "HH:mm:ss" with the fraction only when it is not zero, e.g. "13:45:30.25". */
    public static String format(TimeValue value) {
        return DateTimeFormatter.ISO_LOCAL_TIME.format(toLocalTime(value));
    }

    /** @return a Calendar holding the time fields on 1970-01-01; nanos are cut to milliseconds. */
    public static Calendar toNative(TimeValue value) {
        LocalTime time = toLocalTime(value);
        Calendar calendar = new GregorianCalendar(1970, Calendar.JANUARY, 1,
                time.getHour(), time.getMinute(), time.getSecond());
        calendar.set(Calendar.MILLISECOND, time.getNano() / 1_000_000);
        return calendar;
    }

    private static LocalTime toLocalTime(TimeValue value) {
        return LocalTime.ofSecondOfDay(value.getSeconds()).withNano(value.getNanos());
    }
}
