package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream of a large value and checks that it returns exactly the number of bytes declared
 * for it (-1: not declared); the byte counterpart of LengthTrackingReader. Reads lock on the
 * connection and fail once it is no longer usable.
 */
public class LengthTrackingInputStream extends InputStream {

    private final InputStream in;
    private final long expectedLength;
    private final BaseConnection connection;
    private final BaseExceptions exceptions;
    private final Object lock;
    private long position;
    private boolean closed;

    public LengthTrackingInputStream(InputStream in, long expectedLength, BaseConnection connection,
            BaseExceptions exceptions) {
        this.in = in;
        this.expectedLength = expectedLength;
        this.connection = connection;
        this.exceptions = exceptions;
        this.lock = connection != null ? connection : this;
    }

    private void checkConnection() throws IOException {
        if (closed || (connection != null && (connection.impl == null || connection.impl.state == 1)))
            throw new IOException(exceptions.getException(6009).getMessage());
    }

    /** Counts what was read; too many bytes, or too few at the end, fail with 6031. */
    private int track(int count) throws IOException {
        if (expectedLength != -1L) {
            if (count != -1) {
                position += count;
            }
            if (count != -1 ? position > expectedLength : position != expectedLength)
                throw new IOException(BaseMessages.getInstance().formatMessage(6031, null));
        }
        return count;
    }

    @Override
    public int read() throws IOException {
        synchronized (lock) {
            checkConnection();
            int b = in.read();
            track(b == -1 ? -1 : 1);
            return b;
        }
    }

    @Override
    public int read(byte[] data, int offset, int len) throws IOException {
        synchronized (lock) {
            checkConnection();
            return track(in.read(data, offset, len));
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (lock) {
            if (!closed) {
                in.close();
                closed = true;
            }
        }
    }
}
