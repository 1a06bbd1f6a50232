package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Text rules of SQL identifiers and option strings.
 */
public final class Strings {
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private Strings() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * An identifier as the engine stores it: a "quoted" name without its quotes (a doubled quote
     * inside stands for one), any other name in upper case.
     */
    public static String normalizeIdentifier(String name) {
        if (name == null) {
            return null;
        }
        String s = name.trim();
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
            return s.substring(1, s.length() - 1).replace("\"\"", "\"");
        }
        return s.toUpperCase(Locale.ROOT);
    }

    /** Whether value can stand unquoted in an option string (key=value;...). */
    public static boolean isSafeValue(String value) {
        if (value == null || value.isEmpty() || value.charAt(0) == ' ' || value.charAt(value.length() - 1) == ' '
                || value.charAt(0) == '(') {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == ';' || c == '"' || c == '\'' || c == '\\' || c == '=') {
                return false;
            }
        }
        return true;
    }

    /** value in double quotes, each quote doubled and each backslash escaped, for an option string. */
    public static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\"\"") + '"';
    }
}
