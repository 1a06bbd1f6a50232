package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.io.IOException;
import java.io.Reader;

/**
 * The reader of a value handed to the application: reads the value's reader and stops after limit
 * chars (-1: no cap). length is the value's length in chars when known, -1 otherwise.
 */
public class LimitedReader extends Reader
{
    private final Reader in;
    private final long length;
    final BaseConnection connection;
    final BaseExceptions exceptions;
    public int limit = -1;
    private long read;

    public LimitedReader(Reader in, long length, BaseConnection connection, BaseExceptions exceptions)
    {
        this.in = in;
        this.length = length;
        this.connection = connection;
        this.exceptions = exceptions;
    }

    @Override
    public int read(char[] c, int off, int len) throws IOException
    {
        long left = (limit == -1 ? Long.MAX_VALUE : limit) - read;
        if (length >= 0)
            left = Math.min(left, length - read);
        if (len == 0)
            return 0;
        if (left <= 0)
            return -1;
        int n = in.read(c, off, (int) Math.min(len, left));
        if (n > 0)
            read += n;
        return n;
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
