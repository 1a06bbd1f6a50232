/*
 * Writes characters into a character large object through BaseClob.setChars, starting at a 1-based
 * clob position and moving it forward after each call. Writes are serialized on a lock supplied by
 * the creator. Closing only detaches the clob, so later writes fail.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

public class ClobWriter extends Writer {
    private static String footprint = "$Revision$";

    private ClobImpl connection;
    private BaseClob clob;
    private Object lock;
    private BaseExceptions exceptions;
    private long offset;
    private boolean written;

    public ClobWriter(ClobImpl connection, BaseClob clob, long offset, Object lock, BaseExceptions exceptions) {
        this.connection = connection;
        this.clob = clob;
        this.lock = lock;
        this.exceptions = exceptions;

        // A starting offset below 1 is treated as 1, the first clob character.
        if (offset >= 1) {
            this.offset = offset;
        } else {
            this.offset = 1;
        }

        written = false;
    }

    @Override
    public void write(int c) throws IOException {
        char[] chars = new char[1];
        chars[0] = (char) c;
        write(chars, 0, 1);
    }

    @Override
    public void write(char[] chars) throws IOException {
        write(chars, 0, chars.length);
    }

    @Override
    public void write(char[] chars, int offset, int length) throws IOException {
        synchronized (lock) {
            checkOpen();

            if (length == 0) {
                return;
            }

            // Ranges that fall outside chars are rejected with error 6069, which names the write
            // operation.
            if (offset < 0 || ((offset+length) > chars.length)) {
                String[] strings = new String[1];
                strings[0] = new String("write");
                Exception e = exceptions.createExceptionWithParams(6069, strings);

                throw new IOException(e.getMessage());
            }

            try {
                int count = clob.setChars(this.offset, chars, offset, length);
                // The position advances by the count actually stored, so after a short write it
                // points just past the stored characters when error 6079 is raised.
                this.offset = this.offset + count;

                if (count != length) {
                    throw exceptions.createException(6079);
                }
            } catch (SQLException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    @Override
    public void flush() throws IOException {
    }

    @Override
    public void close() throws IOException {
        clob = null;
    }

    void checkOpen() throws IOException {
        if (clob == null) {
            Exception e = exceptions.createException(6009);

            throw new IOException(e.getMessage());
        }
    }
}
