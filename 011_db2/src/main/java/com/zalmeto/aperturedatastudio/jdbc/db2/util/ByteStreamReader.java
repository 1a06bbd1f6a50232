package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The chars of a stream that holds two bytes for each char, high byte first.
 */
public class ByteStreamReader extends Reader
{
    private final InputStream in;

    public ByteStreamReader(InputStream in)
    {
        this.in = in;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        int n = 0;
        while (n < len) {
            int high = in.read();
            if (high < 0) break;
            int low = in.read();
            if (low < 0) break;
            cbuf[off + n++] = (char) ((high << 8) | low);
        }
        return n == 0 && len > 0 ? -1 : n;
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
