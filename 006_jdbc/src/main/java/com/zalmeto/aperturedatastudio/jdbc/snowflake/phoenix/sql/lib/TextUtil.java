package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

/** Text helpers of the SQL layer. */
public final class TextUtil {
    private TextUtil() {
    }

    /** True for null and "". */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
