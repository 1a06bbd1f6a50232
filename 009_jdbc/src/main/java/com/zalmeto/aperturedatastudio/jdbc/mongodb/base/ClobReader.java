package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Reader over a clob or a range of it; currentPosition is the 0-based count of characters before
 * the next read, dataLength the 0-based end. When buffered, a read fills the request up to the end
 * of the range, as the buffering layer above expects.
 */
public class ClobReader extends Reader {

    private long currentPosition;
    private long markPosition;
    private final long dataLength;
    private final ClobBase clob;
    private final ClobImpl owner;
    final BaseExceptions exceptions;
    public boolean buffered;

    public ClobReader(ClobImpl owner, ClobBase clob, BaseExceptions exceptions) throws SQLException {
        this(owner, clob, 1, clob.getLength(), exceptions);
    }

    /** position is 1-based: position 5 and length 10 read characters 5 through 14. */
    public ClobReader(ClobImpl owner, ClobBase clob, long position, long length, BaseExceptions exceptions) {
        this.owner = owner;
        this.clob = clob;
        this.exceptions = exceptions;
        this.currentPosition = position - 1;
        this.markPosition = currentPosition;
        this.dataLength = currentPosition + length;
    }

    @Override
    public int read() throws IOException {
        char[] chars = new char[1];
        return read(chars, 0, 1) <= 0 ? -1 : chars[0];
    }

    @Override
    public int read(char[] cbuf, int offset, int length) throws IOException {
        if (currentPosition >= dataLength) {
            return -1;
        }
        int n = (int) Math.min(length, dataLength - currentPosition);
        int total = 0;
        try {
            do {
                int count = clob.readChars(cbuf, offset + total, currentPosition + 1, n - total);
                if (count <= 0) {
                    break;
                }
                currentPosition += count;
                total += count;
            } while (buffered && total < n);
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
        return total == 0 ? -1 : total;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readAheadLimit) {
        if (readAheadLimit < 0) {
            throw new IllegalArgumentException();
        }
        markPosition = currentPosition;
    }

    @Override
    public void reset() {
        currentPosition = markPosition;
    }
}
