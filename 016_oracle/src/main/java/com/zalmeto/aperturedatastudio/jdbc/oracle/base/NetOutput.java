package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Writes ints (4 bytes, big-endian), booleans (1 byte) and raw bytes for a NetInput to read back.
 */
public class NetOutput {
    private final DataOutputStream out;
    private final BaseExceptions exceptions;

    public NetOutput(OutputStream out, BaseExceptions exceptions) {
        this.out = new DataOutputStream(out);
        this.exceptions = exceptions;
    }

    public void writeInt(int v) throws SQLException {
        try {
            out.writeInt(v);
        } catch (IOException e) {
            throw exceptions.wrapIOException(e);
        }
    }

    public void writeBoolean(boolean v) throws SQLException {
        try {
            out.writeBoolean(v);
        } catch (IOException e) {
            throw exceptions.wrapIOException(e);
        }
    }

    public void writeBytes(byte[] b, int off, int len) throws SQLException {
        try {
            out.write(b, off, len);
        } catch (IOException e) {
            throw exceptions.wrapIOException(e);
        }
    }
}
