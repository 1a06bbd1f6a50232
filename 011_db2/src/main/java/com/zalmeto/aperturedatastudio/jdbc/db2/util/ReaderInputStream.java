package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The chars of a reader as bytes, two for each char, high byte first.
 */
public class ReaderInputStream extends InputStream
{
    private final Reader reader;
    private int low = -1;

    public ReaderInputStream(Reader reader)
    {
        this.reader = reader;
    }

    @Override
    public int read() throws IOException
    {
        if (low >= 0) {
            int b = low;
            low = -1;
            return b;
        }
        int c = reader.read();
        if (c == -1) return -1;
        low = c & 0xFF;
        return (c >>> 8) & 0xFF;
    }

    @Override
    public void close() throws IOException
    {
        reader.close();
    }
}
