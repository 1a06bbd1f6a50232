package com.zalmeto.aperturedatastudio.cassandracloud.sql;

/**
 * An error raised while running a statement or talking to the server.
 */
public class SqlException extends DriverException {
    public SqlException(Throwable cause, String message, String sqlState, int errorCode) {
        super(cause, message, sqlState, errorCode);
    }

    /**
     * Takes the message from the cause.
     */
    public SqlException(Exception cause, String sqlState, int errorCode) {
        super(cause, cause.getMessage(), sqlState, errorCode);
    }
}
