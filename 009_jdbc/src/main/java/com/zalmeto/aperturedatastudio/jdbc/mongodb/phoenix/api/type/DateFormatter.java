package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import java.util.GregorianCalendar;

/** yyyy-MM-dd text of a date; the calendar and buffer are the caller's, used under its lock. */
public final class DateFormatter {
    private DateFormatter() {
    }

    public static String format(long millis, GregorianCalendar calendar, char[] buffer) {
        return DateTimeCodec.formatDate(millis, calendar, buffer);
    }
}
