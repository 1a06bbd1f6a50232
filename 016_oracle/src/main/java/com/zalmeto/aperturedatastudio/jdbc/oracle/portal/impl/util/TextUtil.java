package com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util;

/**
 * Text helpers.
 */
public final class TextUtil {
    private TextUtil() {
    }

    /** Null, empty or only white space. */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
