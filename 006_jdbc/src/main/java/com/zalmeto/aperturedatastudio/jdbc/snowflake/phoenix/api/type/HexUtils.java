package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

/** Hexadecimal forms. */
public final class HexUtils {
    private HexUtils() {
    }

    /** The four lower-case hex digits of a char, as in a \\u escape. */
    public static String toHex(char c) {
        String h = Integer.toHexString(c);
        return "0000".substring(h.length()) + h;
    }
}
