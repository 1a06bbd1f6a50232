package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The chars of a reader as an ASCII stream, one byte for each char; a char outside Latin-1
 * becomes '?', as StreamUtil.copyCharsToBytes makes it.
 */
public class CharToByteStream extends InputStream
{
    private final Reader reader;

    public CharToByteStream(Reader reader)
    {
        this.reader = reader;
    }

    @Override
    public int read() throws IOException
    {
        int c = reader.read();
        return c < 0 ? -1 : (c < 256 ? c : '?');
    }

    @Override
    public void close() throws IOException
    {
        reader.close();
    }
}
