package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import java.sql.SQLException;

/**
 * A binary LOB held on the server. Positions are 1-based.
 */
public abstract class OracleLobBase {
    protected BaseExceptions exceptions;

    protected OracleLobBase(BaseExceptions exceptions) {
        this.exceptions = exceptions;
    }

    public abstract long getChunkSize();

    public abstract boolean isWriteSupported();

    public abstract boolean isPositionSupported();

    public abstract long indexOf(byte[] pattern, long offset) throws SQLException;

    public abstract long length() throws SQLException;

    public abstract void close() throws SQLException;

    public abstract int read(byte[] buffer, int offset, long readOffset, int amount) throws SQLException;

    public abstract void truncate(long newlen) throws SQLException;

    public abstract int write(long writeOffset, byte[] data, int offset, int amount) throws SQLException;
}
