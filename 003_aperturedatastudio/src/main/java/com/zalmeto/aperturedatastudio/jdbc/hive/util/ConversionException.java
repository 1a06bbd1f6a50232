package com.zalmeto.aperturedatastudio.jdbc.hive.util;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A failure below the JDBC layer (I/O, encoding, security), carrying the driver message number and
 * its arguments; BaseExceptions turns it into an SQLException. A lost connection reports SQLState
 * 08S01, any other failure HY000.
 */
public class ConversionException extends Exception {
    private final int code;
    private final String[] args;
    private final boolean connectionLost;

    public ConversionException(int code) {
        this(null, code, (String[]) null, false);
    }

    public ConversionException(int code, boolean connectionLost) {
        this(null, code, (String[]) null, connectionLost);
    }

    public ConversionException(int code, String arg) {
        this(null, code, new String[] { arg }, false);
    }

    public ConversionException(int code, String arg, boolean connectionLost) {
        this(null, code, new String[] { arg }, connectionLost);
    }

    public ConversionException(int code, String[] args) {
        this(null, code, args, false);
    }

    public ConversionException(Throwable cause, int code) {
        this(cause, code, cause == null ? null : new String[] { cause.getMessage() }, false);
    }

    public ConversionException(Throwable cause, int code, String arg) {
        this(cause, code, new String[] { arg }, false);
    }

    private ConversionException(Throwable cause, int code, String[] args, boolean connectionLost) {
        super(formatMessage(code, args), cause);
        this.code = code;
        this.args = args;
        this.connectionLost = connectionLost;
    }

    /** The text of message number code with its arguments. */
    public static String formatMessage(int code, String[] args) {
        StringBuilder sb = new StringBuilder("[Hive] Driver error ").append(code);
        if (args != null) {
            for (int i = 0; i < args.length; i++) sb.append(i == 0 ? ": " : ", ").append(args[i]);
        }
        return sb.toString();
    }

    public int getCode() {
        return code;
    }

    public String[] getArgs() {
        return args;
    }

    public String getSqlState() {
        return connectionLost ? "08S01" : "HY000";
    }

    public SQLException toException() {
        return toException(getSqlState());
    }

    public SQLException toException(String sqlState) {
        return new SQLException(getMessage(), sqlState, code, getCause());
    }

    /** For a caller that may only throw IOException (a stream or an HTTP entity). */
    public IOException toIOException() {
        return new IOException(getMessage(), this);
    }
}
