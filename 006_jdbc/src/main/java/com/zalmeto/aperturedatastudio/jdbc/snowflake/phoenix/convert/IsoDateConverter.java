package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert;

import java.text.ParseException;

/**
 * ISO 8601 text to epoch milliseconds, as in 2004-02-12T15:19:21+00:00; text without an offset is
 * taken as UTC.
 */
public final class IsoDateConverter {
    private IsoDateConverter() {
    }

    public static long parseToMillis(String text) throws ParseException {
        long[] parts = DateTimeParser.parseIsoTimestamp(text, 3, 0);
        if (parts == null) {
            throw new ParseException(String.valueOf(text), 0);
        }
        return parts[0] * 1000L + parts[1] / 1000000L;
    }
}
