package com.zalmeto.aperturedatastudio.jdbc.informix.base;

import com.zalmeto.aperturedatastudio.jdbc.informix.util.ProtocolException;

import java.sql.SQLException;

/**
 * Builds the driver's SQLExceptions, their texts taken from the driver's messages by number.
 */
public class BaseExceptions {
    private final BaseMessages messages;

    public BaseExceptions(BaseMessages messages) {
        this.messages = messages;
    }

    public SQLException newException(int code) {
        return newExceptionWithArgs(code, null);
    }

    /** A driver error (SQLState HY000). */
    public SQLException newExceptionWithArgs(int code, String[] args) {
        return new SQLException(messages.getMessage(code, args, false), "HY000", code);
    }

    /** A server error: the text names the driver. */
    public SQLException createException(int code, String[] args, String sqlState) {
        return createException(code, args, sqlState, code);
    }

    public SQLException createException(int code, String[] args, String sqlState, int vendorCode) {
        return new SQLException(messages.getMessage(code, args, true), sqlState, vendorCode);
    }

    /** A server error with the server's text. */
    public SQLException serverException(int code, String text, String sqlState) {
        return new SQLException(messages.formatMessage(text, null, true), sqlState, code);
    }

    /** A failure of the link to the server (SQLState 08S01). */
    public SQLException fromProtocolException(ProtocolException e) {
        return new SQLException(messages.buildPrefixedMessage(String.valueOf(e.getMessage()), null), "08S01", e);
    }

    public SQLException wrapException(Exception e, String sqlState) {
        return new SQLException(messages.buildPrefixedMessage(String.valueOf(e.getMessage()), null), sqlState, e);
    }
}
