package com.zalmeto.aperturedatastudio.cassandracloud.sql;

/**
 * An error raised by an adapter, for example for an invalid connect option.
 */
public class AdapterException extends DriverException {
    public AdapterException(Throwable cause, String message, String sqlState, int errorCode) {
        super(cause, message, sqlState, errorCode);
    }
}
