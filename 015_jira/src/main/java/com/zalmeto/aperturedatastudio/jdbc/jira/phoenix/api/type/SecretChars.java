package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Credentials kept as characters.
 */
public final class SecretChars
{
    private SecretChars()
    {
    }

    /** The Base64 form of the UTF-8 bytes of s, as characters (the value of a Basic token). */
    public static char[] toChars(String s)
    {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)).toCharArray();
    }
}
