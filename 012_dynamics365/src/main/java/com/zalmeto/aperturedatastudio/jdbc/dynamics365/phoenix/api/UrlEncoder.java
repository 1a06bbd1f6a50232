package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Form-encodes text in UTF-8 (a space becomes '+'). */
public final class UrlEncoder
{
    private UrlEncoder()
    {
    }

    public static String encode(String text)
    {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
