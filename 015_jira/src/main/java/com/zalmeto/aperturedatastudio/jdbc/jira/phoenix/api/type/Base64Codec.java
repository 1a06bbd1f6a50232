package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of text.
 */
public final class Base64Codec
{
    private Base64Codec()
    {
    }

    /** The Base64 form of the UTF-8 bytes of s. */
    public static String encode(String s)
    {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
