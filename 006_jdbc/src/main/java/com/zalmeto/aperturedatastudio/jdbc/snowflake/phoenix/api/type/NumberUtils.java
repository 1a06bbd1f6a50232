package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

/** Number parsing. */
public final class NumberUtils {
    private NumberUtils() {
    }

    /** The int of the text, surrounding white space ignored; other text throws NumberFormatException. */
    public static int parseInt(String s) {
        return Integer.parseInt(s.trim());
    }
}
