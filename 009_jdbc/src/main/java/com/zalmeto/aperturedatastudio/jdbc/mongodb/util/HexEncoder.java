package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

public final class HexEncoder
{
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexEncoder()
    {
    }

    /** Upper-case hex of the first len bytes, two digits a byte. */
    public static String toHex(byte[] bytes, int len)
    {
        char[] out = new char[len * 2];
        for (int i = 0; i < len; i++) {
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = DIGITS[bytes[i] & 0xF];
        }
        return new String(out);
    }

    /** Two bytes for each char, high byte first. */
    public static byte[] charsToBytes(char[] chars, int offset, int len)
    {
        byte[] out = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            char c = chars[offset + i];
            out[2 * i] = (byte) (c >>> 8);
            out[2 * i + 1] = (byte) c;
        }
        return out;
    }
}
