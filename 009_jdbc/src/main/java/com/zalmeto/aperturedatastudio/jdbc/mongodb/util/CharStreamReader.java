package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Chars from a stream of two bytes for each char, high byte first (as ReaderInputStream writes).
 */
public class CharStreamReader extends Reader
{
    private final InputStream in;

    public CharStreamReader(InputStream in)
    {
        this.in = in;
    }

    @Override
    public int read(char[] buf, int off, int len) throws IOException
    {
        int n = 0;
        while (n < len) {
            int hi = in.read();
            if (hi == -1) break;
            int lo = in.read();
            if (lo == -1) throw new IOException("Odd number of bytes in a char stream");
            buf[off + n++] = (char) ((hi << 8) | lo);
        }
        return n == 0 && len > 0 ? -1 : n;
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
