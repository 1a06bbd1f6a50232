package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/** The characters of a reader as a stream of their UTF-8 bytes. */
public class ReaderInputStream extends InputStream
{
    private final Reader reader;
    private final char[] chars = new char[2048];
    private byte[] bytes = new byte[0];
    private int pos;

    public ReaderInputStream(Reader reader)
    {
        this.reader = reader;
    }

    private boolean fill() throws IOException
    {
        while (pos >= bytes.length) {
            int n = reader.read(chars, 0, chars.length - 1);
            if (n == -1)
                return false;
            // a high surrogate at the end is read together with its low half
            if (Character.isHighSurrogate(chars[n - 1])) {
                int c = reader.read();
                if (c != -1)
                    chars[n++] = (char) c;
            }
            bytes = new String(chars, 0, n).getBytes(StandardCharsets.UTF_8);
            pos = 0;
        }
        return true;
    }

    @Override
    public int read() throws IOException
    {
        return fill() ? bytes[pos++] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        if (!fill())
            return -1;
        int n = Math.min(len, bytes.length - pos);
        System.arraycopy(bytes, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public void close() throws IOException
    {
        reader.close();
    }
}
