package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.core;

/** String helpers. */
public final class StringUtil {
    private StringUtil() { }

    /** True for null, empty, or whitespace only. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
