package com.zalmeto.aperturedatastudio.cassandracloud.sql;

/**
 * An SqlException raised while reading values from the server's frames.
 */
public class DataAccessException extends SqlException {
    public DataAccessException(Throwable cause, String message, String sqlState, int errorCode) {
        super(cause, message, sqlState, errorCode);
    }
}
