package com.zalmeto.aperturedatastudio.jdbc.oracle.util;

/**
 * String helpers.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /** The characters of s, starting at getOffset(s). */
    public static char[] getValue(String s) {
        return s.toCharArray();
    }

    public static int getOffset(String s) {
        return 0;
    }

    /** "true", "yes", "on" and "1" (any case) are true. */
    public static boolean toBoolean(String s) {
        String v = s.trim();
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1");
    }
}
