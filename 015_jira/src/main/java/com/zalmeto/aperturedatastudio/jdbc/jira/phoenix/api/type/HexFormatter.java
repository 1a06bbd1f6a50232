package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

/**
 * Number formatting in a radix with leading zeros.
 */
public final class HexFormatter
{
    private HexFormatter()
    {
    }

    /** value in radix, left-padded with zeros to width digits (e.g. 1, 16, 8 gives 00000001). */
    public static String toPaddedHex(int value, int radix, int width)
    {
        String digits = Integer.toUnsignedString(value, radix).toUpperCase();
        StringBuilder sb = new StringBuilder();
        for (int i = digits.length(); i < width; i++)
        {
            sb.append('0');
        }
        return sb.append(digits).toString();
    }
}
