package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Reads the values a NetOutput wrote.
 */
public class NetInput {
    private final DataInputStream in;
    private final BaseExceptions exceptions;

    public NetInput(InputStream in, BaseExceptions exceptions) {
        this.in = new DataInputStream(in);
        this.exceptions = exceptions;
    }

    public int readInt() throws SQLException {
        try {
            return in.readInt();
        } catch (IOException e) {
            throw exceptions.wrapIOException(e);
        }
    }

    public boolean readBoolean() throws SQLException {
        try {
            return in.readBoolean();
        } catch (IOException e) {
            throw exceptions.wrapIOException(e);
        }
    }

    public void readBytes(byte[] b, int off, int len) throws SQLException {
        try {
            in.readFully(b, off, len);
        } catch (IOException e) {
            throw exceptions.wrapIOException(e);
        }
    }
}
