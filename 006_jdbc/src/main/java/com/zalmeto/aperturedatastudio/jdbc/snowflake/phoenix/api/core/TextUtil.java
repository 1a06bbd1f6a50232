package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

/** Text helpers. */
public final class TextUtil {
    private TextUtil() {
    }

    /** True for null and for text of white space only. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
