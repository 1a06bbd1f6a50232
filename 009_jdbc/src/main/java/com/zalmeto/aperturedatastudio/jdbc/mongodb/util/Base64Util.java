package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

import java.util.Base64;

public final class Base64Util
{
    private Base64Util()
    {
    }

    /** Standard Base64 with padding, as chars. */
    public static char[] encode(byte[] data)
    {
        byte[] encoded = Base64.getEncoder().encode(data);
        char[] chars = new char[encoded.length];
        for (int i = 0; i < encoded.length; i++) chars[i] = (char) encoded[i];
        return chars;
    }
}
