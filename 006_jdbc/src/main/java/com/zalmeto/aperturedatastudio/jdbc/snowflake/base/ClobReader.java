/*
 * Reads a character large object as a Reader, fetching characters from the BaseClob on demand with
 * no local buffer. Like the byte stream, it counts consumed characters from 0 and asks the clob
 * for position currentPosition + 1. The second constructor limits reading to a window of the clob,
 * and mark and reset move within that window. SQL errors are rethrown as IOException carrying only
 * the message.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.UtilDebug;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

public class ClobReader extends Reader {
    private static String footprint = "$Revision$";

    private long currentPosition;
    private long markPosition;
    /**
     * Exclusive end as a 0-based count: either the whole clob length or the end of the window
     * given to the ranged constructor.
     */
    private long dataLength;
    private BaseClob clob;
    private ClobImpl connection;
    BaseExceptions exceptions;
    /**
     * When set, close() also closes the clob; otherwise the clob stays open after the reader is
     * closed.
     */
    public boolean closeSourceOnClose;

    public ClobReader(ClobImpl connection, BaseClob clob, BaseExceptions exceptions) throws SQLException {

        UtilDebug.assertCondition("Must supplay a BaseImplClob derivative", clob != null);
        UtilDebug.assertCondition("Must supply an exception generator", exceptions != null);
        this.connection = connection;
        currentPosition = 0;
        this.markPosition = 0;
        this.clob = clob;
        this.exceptions = exceptions;

        dataLength = clob.getLength();
    }

    /**
     * Reads a window, where position is 1-based and length counts characters. For position 5 and
     * length 10, currentPosition starts at 4 and dataLength is 14, so clob positions 5 through 14
     * are returned, and reset without a mark goes back to position 5.
     */
    public ClobReader(ClobImpl connection, BaseClob clob, long position, long length, BaseExceptions exceptions) throws SQLException {

        UtilDebug.assertCondition("Must supplay a BaseImplClob derivative", clob != null);
        UtilDebug.assertCondition("Must supply an exception generator", exceptions != null);
        this.connection = connection;
        this.currentPosition = position - 1;
        this.clob = clob;
        this.exceptions = exceptions;

        dataLength = currentPosition + length;
        markPosition = currentPosition;
    }

    @Override
    public int read() throws IOException {
        int result = 0;

        char[] chars = new char[1];

        if (currentPosition >= dataLength) {
            return -1;
        }

        try {
            int count = clob.getChars(chars, 0, currentPosition + 1 , 1);

            if (count == 0) {
                result = -1;
            } else {
                // Masking to 0xffff returns the char as a non-negative int in 0..65535, which
                // cannot collide with the -1 end marker.
                result = chars[0] & 0xffff;
                currentPosition += 1;
            }
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }

        return result;
    }

    @Override
    public int read(char[] cbuf) throws IOException {
        return read(cbuf, 0, cbuf.length);
    }

    @Override
    public int read(char[] cbuf, int offset, int length) throws IOException {
        int n;
        long tmp;

        if (currentPosition >= dataLength) {
            return -1;
        }

        tmp = dataLength - currentPosition;

        // The request is clamped only when the remainder fits in an int; a larger remainder leaves
        // the requested length unchanged.
        if (tmp < Integer.MAX_VALUE) {
            n = (int) tmp;

            if (length > n) {
                length = n;
            }
        }

        n = length;

        try {
            long position = currentPosition + 1;
            // Characters go straight into the caller's buffer at offset, and the position advances
            // by the count actually returned.
            int count = clob.getChars(cbuf, offset, position, n);
            currentPosition += count;

            return count;
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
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
    public void mark(int readAheadLimit) throws IOException {
        // Negative limits are rejected as the Reader contract requires; any other limit is ignored
        // because the clob is read by position.
        if (readAheadLimit < 0) {
            throw new IllegalArgumentException();
        }

        markPosition = currentPosition;
    }

    @Override
    public void reset() throws IOException {
        if (-1 == markPosition) {
            throw new IOException();
        }

        currentPosition = markPosition;
    }
}
