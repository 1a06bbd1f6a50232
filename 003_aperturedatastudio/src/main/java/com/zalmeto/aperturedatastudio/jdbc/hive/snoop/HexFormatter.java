package com.zalmeto.aperturedatastudio.jdbc.hive.snoop;

/** Hexadecimal text of bytes for the wire dumps. */
public final class HexFormatter {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexFormatter() {
    }

    /** The two upper-case hex digits of b. */
    public static char[] toHex(byte b) {
        return new char[] { DIGITS[(b >> 4) & 0xF], DIGITS[b & 0xF] };
    }
}
