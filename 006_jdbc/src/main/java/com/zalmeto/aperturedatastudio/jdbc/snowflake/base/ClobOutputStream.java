/*
 * Writes bytes into a character large object by converting each buffer to chars and passing them
 * to BaseClob.setChars at a running 1-based clob position. Every write holds a lock supplied by
 * the creator, so writers sharing that lock are serialized. Closing only detaches the stream; the
 * clob itself stays open.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.StreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

public class ClobOutputStream extends OutputStream {
    private static String footprint = "$Revision$";

    private ClobImpl connection;
    private BaseClob clob;
    /**
     * Monitor held for the whole of each write; it comes from the creator and may be shared with
     * other writers.
     */
    private Object lock;
    private BaseExceptions exceptions;
    /**
     * Next 1-based clob position to write, distinct from the buffer offset parameter of write.
     */
    private long offset;
    private boolean written;

    public ClobOutputStream(ClobImpl connection, BaseClob clob, long offset, Object lock, BaseExceptions exceptions) {
        this.connection = connection;
        this.clob = clob;
        this.lock = lock;
        this.exceptions = exceptions;

        // Positions below 1 are clamped, so a starting offset of 0 writes from the first
        // character.
        if (offset >= 1) {
            this.offset = offset;
        } else {
            this.offset = 1;
        }

        this.written = false;
    }

    @Override
    public void write(int b) throws IOException {
        byte[] buffer = new byte[1];
        buffer[0] = (byte) b;
        write(buffer, 0, 1);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        synchronized (lock) {
            checkOpen();

            // A zero length returns before the bounds check, so nothing is validated or written.
            if (length == 0) {
                return;
            }

            if (offset < 0 || ((offset + length) > buffer.length)) {
                                        String[] strings = new String[1];
                                        strings[0] = new String("write");
                Exception e;

                e = exceptions.createExceptionWithParams(6069, strings);

                throw new IOException(e.getMessage());
            }

            try {
                int count = 0;
                char[] chars = StreamUtils.bytesToChars(buffer, offset, length);
                count = clob.setChars(this.offset, chars, offset, length);

                // The position moves forward by the requested length before the returned count is
                // compared with it.
                this.offset = this.offset + length;

                if (count != length) {
                    throw exceptions.createException(6079);
                }
            } catch (SQLException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Detaches the clob, so later writes fail in checkOpen with error 6009.
        clob = null;
    }

    void checkOpen() throws IOException {
        if (clob == null) {
            Exception e;
            e = exceptions.createException(6009);

            throw new IOException(e.getMessage());
        }
    }
}
