package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

/**
 * Hexadecimal digits and their values.
 */
public final class HexDigits
{
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private HexDigits()
    {
    }

    /** The value of a hex digit, -1 when c is none. */
    public static int hexValue(char c)
    {
        return Character.digit(c, 16);
    }

    public static int digitValue(int c)
    {
        return Character.digit(c, 16);
    }
}
