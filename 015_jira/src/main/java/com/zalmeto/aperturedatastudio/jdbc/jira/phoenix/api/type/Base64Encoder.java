package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of binary data, as characters.
 */
public final class Base64Encoder
{
    private Base64Encoder()
    {
    }

    /**
     * The Base64 of length bytes of data from offset, written to out from outOffset (out null: a
     * new array of just the encoded length); returns the array written to.
     */
    public static char[] encode(byte[] data, int offset, char[] out, int outOffset, int length)
    {
        byte[] enc = Base64.getEncoder().encode(java.util.Arrays.copyOfRange(data, offset, offset + length));
        char[] chars = new String(enc, StandardCharsets.US_ASCII).toCharArray();
        if (out == null)
        {
            return chars;
        }
        System.arraycopy(chars, 0, out, outOffset, chars.length);
        return out;
    }
}
