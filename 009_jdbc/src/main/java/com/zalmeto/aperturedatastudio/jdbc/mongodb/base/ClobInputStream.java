package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * A clob's characters as an ASCII byte stream, one byte a character; currentPosition is the
 * 0-based count of characters consumed. When buffered, a read fills the request up to the end.
 */
public class ClobInputStream extends InputStream {

    private long currentPosition;
    private long markPosition;
    private final long dataLength;
    private final ClobBase clob;
    private final ClobImpl owner;
    final BaseExceptions exceptions;
    public boolean buffered;

    public ClobInputStream(ClobImpl owner, ClobBase clob, BaseExceptions exceptions) throws SQLException {
        this.owner = owner;
        this.clob = clob;
        this.exceptions = exceptions;
        this.dataLength = clob.getLength();
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (currentPosition >= dataLength) {
            return -1;
        }
        int n = (int) Math.min(length, dataLength - currentPosition);
        char[] chars = new char[n];
        int total = 0;
        try {
            do {
                int count = clob.readChars(chars, total, currentPosition + 1, n - total);
                if (count <= 0) {
                    break;
                }
                currentPosition += count;
                total += count;
            } while (buffered && total < n);
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
        for (int i = 0; i < total; i++) {
            buffer[offset + i] = (byte) chars[i];
        }
        return total == 0 ? -1 : total;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readAheadLimit) {
        markPosition = currentPosition;
    }

    @Override
    public synchronized void reset() {
        currentPosition = markPosition;
    }
}
