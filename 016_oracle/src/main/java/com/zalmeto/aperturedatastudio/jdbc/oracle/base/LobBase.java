package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import java.sql.SQLException;

/**
 * A character LOB held on the server. Positions are 1-based.
 */
public abstract class LobBase {
    protected BaseExceptions exceptions;

    protected LobBase(BaseExceptions exceptions) {
        this.exceptions = exceptions;
    }

    public abstract long getChunkSize();

    public abstract boolean isRandomAccess();

    public abstract long indexOf(String pattern, long start) throws SQLException;

    public abstract long length() throws SQLException;

    public abstract void close() throws SQLException;

    public abstract int getChars(char[] buffer, int offset, long start, int length) throws SQLException;

    public abstract void truncate(long length) throws SQLException;

    public abstract int putChars(long offset, char[] buffer, int start, int len) throws SQLException;
}
