package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Passes on at most limit chars of the reader it wraps.
 */
public class LengthLimitedReader extends FilterReader
{
    private long remaining;
    private long markRemaining;

    public LengthLimitedReader(Reader in, long limit)
    {
        super(in);
        this.remaining = limit;
    }

    @Override
    public int read() throws IOException
    {
        if (remaining <= 0) return -1;
        int c = in.read();
        if (c != -1) remaining--;
        return c;
    }

    @Override
    public int read(char[] buf, int off, int len) throws IOException
    {
        if (remaining <= 0) return -1;
        int n = in.read(buf, off, (int) Math.min(len, remaining));
        if (n > 0) remaining -= n;
        return n;
    }

    @Override
    public void mark(int readAheadLimit) throws IOException
    {
        in.mark(readAheadLimit);
        markRemaining = remaining;
    }

    @Override
    public void reset() throws IOException
    {
        in.reset();
        remaining = markRemaining;
    }

    @Override
    public long skip(long n) throws IOException
    {
        long skipped = in.skip(Math.min(n, remaining));
        remaining -= skipped;
        return skipped;
    }
}
