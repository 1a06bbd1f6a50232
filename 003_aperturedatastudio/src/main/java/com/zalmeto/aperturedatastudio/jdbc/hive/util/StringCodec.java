package com.zalmeto.aperturedatastudio.jdbc.hive.util;

/**
 * Access to the characters of a String. Mode 0: the characters come from toChars; other modes
 * let the caller copy them itself.
 */
public final class StringCodec {

    private StringCodec() {
    }

    public static int charAccessMode(String s) {
        return s == null ? 1 : 0;
    }

    public static char[] toChars(String s) {
        return s.toCharArray();
    }

    /** The characters of s, for an encoder that takes a char array with getOffset. */
    public static char[] getValue(String s) {
        return s.toCharArray();
    }

    /** Where the characters of s start in getValue(s). */
    public static int getOffset(String s) {
        return 0;
    }

    public static char[] getChars(String s) {
        return s.toCharArray();
    }
}
