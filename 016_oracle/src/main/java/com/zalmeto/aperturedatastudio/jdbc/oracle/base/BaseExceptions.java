package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ConversionException;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Builds the driver's SQLExceptions from message codes.
 */
public class BaseExceptions {
    /** Code of a failed read or write on the connection. */
    public static final int IO_ERROR = 1018;

    private final BaseLocalMessages messages;

    public BaseExceptions(BaseLocalMessages messages) {
        this.messages = messages;
    }

    public SQLException createException(int code, String sqlState) {
        return createException(code, null, sqlState, 0);
    }

    public SQLException createException(int code, String[] args, String sqlState, int vendorCode) {
        return new SQLException(messages.getMessage(code, args), sqlState, vendorCode);
    }

    /** An error the server reported; vendorCode is the server's error number. */
    public SQLException createServerException(int code, String[] args, String sqlState, int vendorCode) {
        return createException(code, args, sqlState, vendorCode);
    }

    public SQLException toSQLException(ConversionException e) {
        SQLException s = createException(e.getCode(), new String[] { e.getMessage() },
                e.getCode() == IO_ERROR ? "08S01" : "22000", 0);
        s.initCause(e);
        return s;
    }

    public SQLException wrapConversionException(ConversionException e) {
        return toSQLException(e);
    }

    public SQLException wrapIOException(IOException e) {
        SQLException s = createException(IO_ERROR, new String[] { e.getMessage() }, "08S01", 0);
        s.initCause(e);
        return s;
    }

    public SQLException wrap(Exception e) {
        if (e instanceof SQLException)
            return (SQLException) e;
        if (e instanceof ConversionException)
            return toSQLException((ConversionException) e);
        if (e instanceof IOException)
            return wrapIOException((IOException) e);
        return new SQLException(e.toString(), "HY000", e);
    }
}
