package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

/** Writes characters into a clob from a 1-based position on; writes hold the supplied lock. */
public class ClobWriter extends Writer {

    private final ClobImpl owner;
    private ClobBase clob;
    private final Object writeLock;
    private final BaseExceptions exceptions;
    private long position;

    public ClobWriter(ClobImpl owner, ClobBase clob, long position, Object lock, BaseExceptions exceptions) {
        this.owner = owner;
        this.clob = clob;
        this.writeLock = lock;
        this.exceptions = exceptions;
        this.position = Math.max(1, position);
    }

    @Override
    public void write(char[] chars, int offset, int length) throws IOException {
        synchronized (writeLock) {
            if (clob == null) {
                throw new IOException(exceptions.createException(6009).getMessage());
            }
            if (offset < 0 || length < 0 || offset + length > chars.length) {
                throw new IOException(exceptions.createException(6069, new String[] {"write"}).getMessage());
            }
            try {
                int count = clob.writeChars(position, chars, offset, length);
                position += count;
                if (count != length) {
                    throw exceptions.createException(6079);
                }
            } catch (SQLException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        clob = null;
    }
}
