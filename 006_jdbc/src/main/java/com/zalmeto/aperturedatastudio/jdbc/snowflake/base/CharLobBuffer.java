package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * The characters of a clob value, held in memory and shared by its users: the creator holds it,
 * open() adds a user, close() drops one, and the characters go with the last user.
 */
public class CharLobBuffer extends BaseClob
{
    private char[] chars;
    private int length;
    private int usageCount = 1;

    /** size: the characters to make room for at first. */
    public CharLobBuffer(int size, BaseExceptions exceptions)
    {
        super(exceptions);
        chars = new char[Math.max(16, Math.min(size, 2048))];
    }

    public void open()
    {
        usageCount++;
    }

    @Override
    public void close() throws SQLException
    {
        if (usageCount > 0 && --usageCount == 0) {
            chars = new char[16];
            length = 0;
        }
    }

    public int getUsageCount()
    {
        return usageCount;
    }

    private void ensure(long size) throws SQLException
    {
        if (size > Integer.MAX_VALUE - 8)
            throw exceptions.createException(6024);
        if (size > chars.length)
            chars = java.util.Arrays.copyOf(chars, (int) Math.max(size, Math.min(Integer.MAX_VALUE - 8, 2L * chars.length)));
    }

    /** Replaces the characters with those of the reader. */
    public void load(Reader reader) throws SQLException
    {
        length = 0;
        write(0L, reader);
    }

    /** Writes the characters of the reader from 0-based position on. */
    public void write(long position, Reader reader) throws SQLException
    {
        char[] b = new char[4096];
        long at = position;
        try {
            for (int n; (n = reader.read(b)) != -1; at += n)
                setChars(at + 1, b, 0, n);
        } catch (IOException e) {
            throw exceptions.createException(6024);
        }
    }

    /** The characters from 1-based position, count at most, into buffer at offset. */
    public int read(char[] buffer, int offset, long position, int count) throws SQLException
    {
        return getChars(buffer, offset, position, count);
    }

    public Reader getReader()
    {
        return new CharArrayReader(chars, 0, length);
    }

    @Override
    public int getChars(char[] buffer, int offset, long position, int count) throws SQLException
    {
        int from = (int) Math.min(Math.max(position - 1, 0), length);
        int n = Math.max(0, Math.min(count, length - from));
        System.arraycopy(chars, from, buffer, offset, n);
        return n;
    }

    @Override
    public int setChars(long position, char[] source, int sourceOffset, int count) throws SQLException
    {
        long end = position - 1 + count;
        ensure(end);
        System.arraycopy(source, sourceOffset, chars, (int) position - 1, count);
        length = (int) Math.max(length, end);
        return count;
    }

    @Override
    public long getLength()
    {
        return length;
    }

    @Override
    public void truncate(long newLength)
    {
        if (newLength < length)
            length = (int) newLength;
    }
}
