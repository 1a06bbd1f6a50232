package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A response body held in memory, read as a stream; toString gives it as UTF-8 text.
 */
public class ResponseContent extends ByteArrayInputStream
{
    private final byte[] body;

    public ResponseContent(byte[] body)
    {
        super(body);
        this.body = body;
    }

    public ResponseContent(String text)
    {
        this(text.getBytes(StandardCharsets.UTF_8));
    }

    public InputStream getStream()
    {
        return this;
    }

    @Override
    public String toString()
    {
        return new String(body, StandardCharsets.UTF_8);
    }
}
