package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    /** s cut at each separator; an empty part stays as "". */
    public static String[] split(String s, char separator) {
        return com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils.split(s, separator);
    }

    public static String repeat(int count, char c) {
        return com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils.repeat(count, c);
    }
}
