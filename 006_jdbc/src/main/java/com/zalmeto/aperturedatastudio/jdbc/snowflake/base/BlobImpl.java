package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * The java.sql.Blob of the driver, over a BlobSource. Positions are 1-based. Once freed, or once
 * its connection is closed, every call fails with error 6009, as ClobImpl does.
 */
public class BlobImpl implements Blob
{
    private BlobSource source;
    private final BaseConnection connection;
    private final BaseExceptions exceptions;

    public BlobImpl(BlobSource source, BaseConnection connection, BaseExceptions exceptions)
    {
        this.source = source;
        this.connection = connection;
        this.exceptions = exceptions;
    }

    private BlobSource open() throws SQLException
    {
        if (source == null || (connection != null && connection.isClosed()))
            throw exceptions.createException(6009);
        return source;
    }

    @Override
    public long length() throws SQLException
    {
        return open().getLength();
    }

    /** Reads past the end are cut short. */
    @Override
    public byte[] getBytes(long position, int length) throws SQLException
    {
        if (position <= 0 || length < 0)
            throw exceptions.createExceptionWithParams(6069, new String[] {"Blob.getBytes"});
        BlobSource s = open();
        if (position - 1 > s.getLength())
            throw exceptions.createException(6077);
        byte[] b = new byte[(int) Math.min(length, s.getLength() - (position - 1))];
        s.getBytes(position, b, 0, b.length);
        return b;
    }

    @Override
    public InputStream getBinaryStream() throws SQLException
    {
        return getBinaryStream(1, length());
    }

    @Override
    public InputStream getBinaryStream(long position, long length) throws SQLException
    {
        if (length > Integer.MAX_VALUE)
            throw exceptions.createExceptionWithParams(6069, new String[] {"Blob.getBinaryStream"});
        return new ByteArrayInputStream(getBytes(position, (int) length));
    }

    /** The 1-based position of pattern at or after start, -1 when it does not occur. */
    @Override
    public long position(byte[] pattern, long start) throws SQLException
    {
        if (start <= 0 || pattern == null)
            throw exceptions.createExceptionWithParams(6069, new String[] {"Blob.position"});
        byte[] all = getBytes(1, (int) Math.min(Integer.MAX_VALUE, length()));
        outer:
        for (int i = (int) start - 1; i + pattern.length <= all.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (all[i + j] != pattern[j])
                    continue outer;
            return i + 1;
        }
        return -1;
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException
    {
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    @Override
    public int setBytes(long position, byte[] bytes) throws SQLException
    {
        return setBytes(position, bytes, 0, bytes.length);
    }

    @Override
    public int setBytes(long position, byte[] bytes, int offset, int len) throws SQLException
    {
        if (position <= 0 || offset < 0 || len < 0 || offset + len > bytes.length)
            throw exceptions.createExceptionWithParams(6069, new String[] {"Blob.setBytes"});
        return open().setBytes(position, bytes, offset, len);
    }

    @Override
    public OutputStream setBinaryStream(long position) throws SQLException
    {
        open();
        return new OutputStream() {
            private long at = position;

            @Override
            public void write(int b) throws java.io.IOException
            {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws java.io.IOException
            {
                try {
                    at += setBytes(at, b, off, len);
                } catch (SQLException e) {
                    throw new java.io.IOException(e);
                }
            }
        };
    }

    @Override
    public void truncate(long len) throws SQLException
    {
        open().truncate(len);
    }

    @Override
    public void free()
    {
        source = null;
    }
}
