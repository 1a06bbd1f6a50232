package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * URL form decoding in UTF-8.
 */
public final class UrlCodec
{
    private UrlCodec()
    {
    }

    public static String decode(String s)
    {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
