package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

/**
 * Text helpers of the SQL layer.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * source brought to length chars: a longer one is cut to its first length chars, a shorter one
     * is padded with pad, in front when leading is set, else behind.
     */
    public static String toPaddedString(String source, int length, char pad, boolean leading) {
        if (source.length() >= length) {
            return source.substring(0, length);
        }
        StringBuilder sb = new StringBuilder(length);
        if (!leading) {
            sb.append(source);
        }
        for (int i = source.length(); i < length; i++) {
            sb.append(pad);
        }
        if (leading) {
            sb.append(source);
        }
        return sb.toString();
    }
}
