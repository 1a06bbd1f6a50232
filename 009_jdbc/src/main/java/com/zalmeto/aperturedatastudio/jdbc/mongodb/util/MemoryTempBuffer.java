package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

import java.util.Arrays;

/**
 * A UtilTempBuffer held in one growing byte array.
 */
public class MemoryTempBuffer implements UtilTempBuffer
{
    private byte[] data;
    private long size;

    public MemoryTempBuffer(int initialSize)
    {
        data = new byte[Math.max(initialSize, 16)];
    }

    /** Sized for initialUnits units of unitSize bytes, as two bytes for each char of a clob. */
    public MemoryTempBuffer(int unitSize, int initialUnits)
    {
        this(unitSize * initialUnits);
    }

    @Override
    public int write(long pos, byte[] source, int offset, int len) throws LoadException
    {
        long end = pos + len;
        if (pos < 0 || end > Integer.MAX_VALUE - 8) throw new LoadException(1023, "Temporary buffer position " + pos + " out of range");
        if (end > data.length) data = Arrays.copyOf(data, (int) Math.min(Integer.MAX_VALUE - 8, Math.max(end, 2L * data.length)));
        System.arraycopy(source, offset, data, (int) pos, len);
        if (end > size) size = end;
        return len;
    }

    @Override
    public int read(long pos, byte[] target, int offset, int len)
    {
        if (pos >= size) return -1;
        int n = (int) Math.min(len, size - pos);
        System.arraycopy(data, (int) pos, target, offset, n);
        return n;
    }

    @Override
    public byte readByte(long pos) throws LoadException
    {
        if (pos < 0 || pos >= size) throw new LoadException(1023, "Temporary buffer position " + pos + " out of range");
        return data[(int) pos];
    }

    @Override
    public void truncate(long newSize)
    {
        if (newSize < size) size = Math.max(newSize, 0);
    }

    @Override
    public long getSize()
    {
        return size;
    }

    @Override
    public void dispose(int reason)
    {
        data = new byte[16];
        size = 0;
    }

    @Override
    public void close(boolean discard)
    {
        dispose(0);
    }
}
