package com.zalmeto.aperturedatastudio.cassandracloud.sql;

/**
 * Base of the driver's exceptions: a message with an SQL state and a vendor error code.
 * Unchecked, since the adapter's overrides throw it from methods that declare nothing.
 */
public class DriverException extends RuntimeException {
    private final String sqlState;
    private final int errorCode;

    public DriverException(Throwable cause, String message, String sqlState, int errorCode) {
        super(message, cause);
        this.sqlState = sqlState;
        this.errorCode = errorCode;
    }

    public String getSqlState() {
        return sqlState;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
