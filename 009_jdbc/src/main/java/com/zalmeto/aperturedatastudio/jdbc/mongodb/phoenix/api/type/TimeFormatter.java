package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import java.util.GregorianCalendar;

/** hh:mm:ss[.mmm] text of a time; the milliseconds appear only when not zero. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(long millis, GregorianCalendar calendar, char[] buffer) {
        // The text ends in HH:mm:ss.SSS, the last 12 characters.
        String text = DateTimeCodec.formatTimestamp(millis, calendar, buffer);
        int start = text.length() - 12;
        return text.endsWith(".000") ? text.substring(start, start + 8) : text.substring(start);
    }
}
