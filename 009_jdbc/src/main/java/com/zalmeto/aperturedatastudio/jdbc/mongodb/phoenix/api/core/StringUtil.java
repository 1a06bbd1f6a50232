package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
