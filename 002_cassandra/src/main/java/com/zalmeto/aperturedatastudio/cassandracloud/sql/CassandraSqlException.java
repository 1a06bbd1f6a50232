package com.zalmeto.aperturedatastudio.cassandracloud.sql;

/**
 * An SqlException raised while reading values from the server's frames.
 */
public class CassandraSqlException extends SqlException {
    public CassandraSqlException(Throwable cause, String message, String sqlState, int errorCode) {
        super(cause, message, sqlState, errorCode);
    }
}
