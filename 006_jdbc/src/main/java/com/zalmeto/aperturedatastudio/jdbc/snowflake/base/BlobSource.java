package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ConverterException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.LobBuffer;

import java.sql.SQLException;

/** The bytes of a blob, kept in a LobBuffer. Positions are 1-based, as in java.sql.Blob. */
public class BlobSource
{
    final BaseExceptions exceptions;
    private final LobBuffer buffer;

    public BlobSource(BaseExceptions exceptions, LobBuffer buffer)
    {
        this.exceptions = exceptions;
        this.buffer = buffer;
    }

    long getLength()
    {
        return buffer.getSize();
    }

    int getBytes(long position, byte[] to, int offset, int count) throws SQLException
    {
        try {
            return buffer.read(position - 1, to, offset, count);
        } catch (ConverterException e) {
            throw exceptions.wrapException(e);
        }
    }

    int setBytes(long position, byte[] from, int offset, int count) throws SQLException
    {
        try {
            buffer.setDynamic(true);
            return buffer.write(position - 1, from, offset, count);
        } catch (ConverterException e) {
            throw exceptions.wrapException(e);
        }
    }

    void truncate(long length) throws SQLException
    {
        try {
            buffer.truncate(length);
        } catch (ConverterException e) {
            throw exceptions.wrapException(e);
        }
    }
}
