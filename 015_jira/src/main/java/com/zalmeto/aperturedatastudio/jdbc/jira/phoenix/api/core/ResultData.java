package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** The body of a response as UTF-8 bytes, read as a stream that can start again. */
public class ResultData extends ByteArrayInputStream
{
    public ResultData(byte[] body)
    {
        super(body);
    }

    public ResultData(String text)
    {
        super(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts reading from the first byte again. */
    public synchronized void rewind()
    {
        pos = 0;
        mark = 0;
    }

    /** The number of bytes of the body. */
    public int getLength()
    {
        return count;
    }

    /** The body as text. */
    @Override
    public String toString()
    {
        return new String(buf, 0, count, StandardCharsets.UTF_8);
    }
}
