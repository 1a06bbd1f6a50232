package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.io.IOException;
import java.io.InputStream;

/**
 * The stream of a value handed to the application: reads the value's stream and stops after
 * maxLength bytes (-1: no cap). length is the value's length when known, -1 otherwise.
 */
public class BinaryStream extends InputStream
{
    private final InputStream in;
    private final long length;
    final BaseConnection connection;
    final BaseExceptions exceptions;
    public int maxLength = -1;
    private long read;

    public BinaryStream(InputStream in, long length, BaseConnection connection, BaseExceptions exceptions)
    {
        this.in = in;
        this.length = length;
        this.connection = connection;
        this.exceptions = exceptions;
    }

    private long left()
    {
        long cap = maxLength == -1 ? Long.MAX_VALUE : maxLength;
        if (length >= 0)
            cap = Math.min(cap, length);
        return cap - read;
    }

    @Override
    public int read() throws IOException
    {
        if (left() <= 0)
            return -1;
        int b = in.read();
        if (b != -1)
            read++;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        long left = left();
        if (len == 0)
            return 0;
        if (left <= 0)
            return -1;
        int n = in.read(b, off, (int) Math.min(len, left));
        if (n > 0)
            read += n;
        return n;
    }

    @Override
    public int available() throws IOException
    {
        return (int) Math.min(in.available(), Math.max(0, left()));
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
