/*
 * Exposes a character large object as a byte stream that fetches from the BaseClob on each read,
 * with no local buffer. The stream counts consumed characters 0-based while the clob is addressed
 * 1-based, so every fetch asks for position currentPosition + 1. The length is captured once in
 * the constructor and bounds all reads, and mark and reset just save and restore the position. SQL
 * errors are rethrown as IOException carrying only the message.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.StreamUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.UtilDebug;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class ClobInputStream extends InputStream {
    private static String footprint = "$Revision$";

    /**
     * Characters consumed so far, counted from 0, so the next clob position to fetch is this value
     * plus one.
     */
    private long currentPosition;
    private long markPosition;
    /**
     * Clob length read at construction; reads stop here even if the clob changes later.
     */
    private long dataLength;
    private BaseClob clob;
    private ClobImpl connection;
    BaseExceptions exceptions;

    /**
     * When set, close() also closes the clob; when left false, closing the stream leaves the clob
     * open.
     */
    public boolean closeSourceOnClose;

    public ClobInputStream(ClobImpl connection, BaseClob clob, BaseExceptions exceptions) throws SQLException {

        UtilDebug.assertCondition("Must supplay a BaseImplClob derivative", clob != null);
        UtilDebug.assertCondition("Must supply an exception generator", exceptions != null);
        this.connection = connection;
        currentPosition = 0;
        markPosition = 0;
        this.clob = clob;
        this.exceptions = exceptions;

        dataLength = clob.getLength();
    }

    @Override
    public int read() throws IOException {
        int result = 0;

        char[] chars = new char[1];

        if (currentPosition >= dataLength) {
            return -1;
        }

        try {
            int count;
            count = clob.getChars(chars, 0, currentPosition + 1 , 1);

            if (count == 0) {
                result = -1;
            } else {
                byte[] bytes = new byte[1];
                StreamUtils.charsToBytes(chars, 0, bytes, 0, 1);
                // Masking keeps the result in 0..255, so a byte value cannot be mistaken for the
                // -1 end marker.
                result = bytes[0] & 0xFF;
                currentPosition += 1;
            }
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }

        return result;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n;
        long tmp;
        char[] chars;

        if (currentPosition >= dataLength) {
            return -1;
        }

        // Clamp the request to what remains: with dataLength 10, currentPosition 7 and length 8,
        // only 3 characters are asked for, starting at clob position 8.
        tmp = dataLength - currentPosition;

        if (tmp < Integer.MAX_VALUE) {
            n = (int) tmp;

            if (length > n) {
                length = n;
            }
        }

        n = length;

        try {
            long position = currentPosition + 1;
            chars = new char[n];
            int count = clob.getChars(chars, 0, position, n);
            StreamUtils.charsToBytes(chars, 0 /*charoffset*/, buffer, offset, count);

            // Advance by the count the clob actually returned, which may be less than requested.
            currentPosition = currentPosition + count;

            n = count;
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }

        return n;
    }

    @Override
    public void close() throws IOException {
        try {
            if (closeSourceOnClose) {
                clob.close();
            }
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readAheadLimit) {
        // The clob is read by position, so any span can be read again and readAheadLimit plays no
        // part.
        markPosition = currentPosition;
    }

    @Override
    public void reset() throws IOException {
        if (-1 == markPosition) {
            throw new IOException();
        }

        // markPosition starts at 0, so a reset without an earlier mark rewinds to the start.
        currentPosition = markPosition;
    }
}
