package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert;

import java.text.ParseException;

/**
 * Splits a time of day written as hh:mm:ss with an optional fraction.
 */
public final class TimeParts {
    private TimeParts() {
    }

    /**
     * The time as { seconds of the day, nanoseconds, scale }. minSeparators is how many ':' the
     * text needs at least (1 allows hh:mm); the scale is the number of fraction digits, or
     * defaultScale without a fraction.
     */
    public static long[] splitFields(String text, int minSeparators, int defaultScale) throws ParseException {
        String value = text == null ? "" : text.trim();
        String[] fields = value.split(":", -1);
        if (fields.length - 1 < minSeparators || fields.length > 3) {
            throw new ParseException(value, 0);
        }
        try {
            long hours = Long.parseLong(fields[0]);
            long minutes = fields.length > 1 ? Long.parseLong(fields[1]) : 0;
            long seconds = 0;
            long nanos = 0;
            long scale = defaultScale;
            if (fields.length > 2) {
                String secondText = fields[2];
                int dot = secondText.indexOf('.');
                if (dot >= 0) {
                    String fraction = secondText.substring(dot + 1);
                    if (fraction.isEmpty() || fraction.length() > 9 || !fraction.chars().allMatch(Character::isDigit)) {
                        throw new ParseException(value, dot);
                    }
                    scale = fraction.length();
                    nanos = Long.parseLong((fraction + "000000000").substring(0, 9));
                    secondText = secondText.substring(0, dot);
                }
                seconds = Long.parseLong(secondText);
            }
            if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59 || seconds < 0 || seconds > 59) {
                throw new ParseException(value, 0);
            }
            return new long[] { hours * 3600 + minutes * 60 + seconds, nanos, scale };
        } catch (NumberFormatException e) {
            throw new ParseException(value, 0);
        }
    }
}
