package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/** The characters of a clob taken from a reader, read in full on first use and then held. */
public class ReaderSource extends BaseClob
{
    private Reader reader;
    private StringBuilder chars;

    public ReaderSource(BaseExceptions exceptions, Reader reader)
    {
        super(exceptions);
        this.reader = reader;
    }

    private StringBuilder chars() throws SQLException
    {
        if (chars == null) {
            StringBuilder c = new StringBuilder();
            char[] b = new char[4096];
            try {
                for (int n; (n = reader.read(b)) != -1; )
                    c.append(b, 0, n);
                reader.close();
            } catch (IOException e) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
                throw exceptions.createException(6024);
            }
            chars = c;
            reader = null;
        }
        return chars;
    }

    @Override
    public int getChars(char[] buffer, int offset, long position, int count) throws SQLException
    {
        StringBuilder c = chars();
        int from = (int) Math.min(position - 1, c.length());
        int n = Math.min(count, c.length() - from);
        c.getChars(from, from + n, buffer, offset);
        return n;
    }

    @Override
    public int setChars(long position, char[] source, int sourceOffset, int count) throws SQLException
    {
        StringBuilder c = chars();
        int at = (int) position - 1;
        if (c.length() < at)
            c.setLength(at);
        for (int i = 0; i < count; i++) {
            if (at + i < c.length())
                c.setCharAt(at + i, source[sourceOffset + i]);
            else
                c.append(source[sourceOffset + i]);
        }
        return count;
    }

    @Override
    public long getLength() throws SQLException
    {
        return chars().length();
    }

    @Override
    public void truncate(long length) throws SQLException
    {
        StringBuilder c = chars();
        if (length < c.length())
            c.setLength((int) length);
    }

    @Override
    public void close() throws SQLException
    {
        Reader r = reader;
        chars = null;
        reader = null;
        if (r != null) {
            try {
                r.close();
            } catch (IOException e) {
                throw exceptions.createException(6024);
            }
        }
    }
}
