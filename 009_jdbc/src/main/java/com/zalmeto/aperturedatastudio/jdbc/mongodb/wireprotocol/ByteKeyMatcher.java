package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A field name held as raw UTF-8 bytes (a slice of a buffer), so names in a reply can be matched
 * without decoding them. Equal slices are equal keys. setKey points the matcher at another slice
 * without copying it.
 */
public class ByteKeyMatcher
{
    private byte[] buffer;
    private int offset;
    private int length;

    public ByteKeyMatcher()
    {
        this(new byte[0], 0, 0);
    }

    public ByteKeyMatcher(byte[] buffer, int offset, int length)
    {
        setKey(buffer, offset, length);
    }

    public void setKey(byte[] buffer, int offset, int length)
    {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    public byte[] getBuffer()
    {
        return buffer;
    }

    public int getOffset()
    {
        return offset;
    }

    public int getLength()
    {
        return length;
    }

    /** Whether len bytes of bytes at off are this key. */
    boolean matches(byte[] bytes, int off, int len)
    {
        return len == length && Arrays.equals(buffer, offset, offset + length, bytes, off, off + len);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ByteKeyMatcher && ((ByteKeyMatcher) other).matches(buffer, offset, length);
    }

    @Override
    public int hashCode()
    {
        int h = 1;
        for (int i = offset; i < offset + length; i++) h = 31 * h + buffer[i];
        return h;
    }

    @Override
    public String toString()
    {
        return new String(buffer, offset, length, StandardCharsets.UTF_8);
    }
}
