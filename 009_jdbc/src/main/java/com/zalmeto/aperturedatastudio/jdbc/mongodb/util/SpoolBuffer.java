package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

import java.io.InputStream;

/**
 * Bytes spooled while data is counted, then read back from the start as a stream.
 */
public class SpoolBuffer
{
    private final MemoryTempBuffer buffer;

    public SpoolBuffer(int initialSize)
    {
        buffer = new MemoryTempBuffer(initialSize);
    }

    public void write(long pos, byte[] source, int offset, int len) throws LoadException
    {
        buffer.write(pos, source, offset, len);
    }

    /** A stream over all bytes written. */
    public InputStream getInputStream()
    {
        return new InputStream()
        {
            private long pos;

            @Override
            public int read()
            {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len)
            {
                if (len == 0) return 0;
                int n = buffer.read(pos, b, off, len);
                if (n > 0) pos += n;
                return n;
            }
        };
    }

    /** Frees the spooled bytes. */
    public void release(boolean discard) throws LoadException
    {
        buffer.close(discard);
    }
}
