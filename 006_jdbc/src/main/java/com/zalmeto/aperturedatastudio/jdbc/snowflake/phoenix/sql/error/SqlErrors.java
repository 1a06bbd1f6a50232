package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

import org.hsqldb.error.Error;

/**
 * Makes SqlExceptions from error codes. The texts and SQL states of the codes come from HSQLDB's
 * message table, which the numbering follows; the message of a code the table does not have is
 * "error" and the code, with state S1000. A message is a five-character state, a space, then the
 * text, with the arguments put in place of its markers; a single detail is added after ": ".
 */
public class SqlErrors {

    public static String formatMessage(int code, int subCode, Object[] args) {
        String text = tableText(code);
        if (text == null) {
            StringBuilder b = new StringBuilder("S1000 error ").append(code);
            if (args != null) {
                for (Object a : args) {
                    b.append(' ').append(a);
                }
            }
            return b.toString();
        }
        return Error.getMessage(code, subCode, args);
    }

    private static String tableText(int code) {
        try {
            return Error.getMessage(code);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String getStateString(int code) {
        String text = formatMessage(code, 0, null);
        return text.substring(0, 5);
    }

    private static SqlException build(Throwable cause, int code, Object[] args) {
        String text = formatMessage(code, 0, args);
        return new SqlException(cause, text.substring(6), text.substring(0, 5), -code);
    }

    private static SqlException withDetail(Throwable cause, int code, Object detail) {
        String text = formatMessage(code, 0, null);
        return new SqlException(cause, text.substring(6) + ": " + detail, text.substring(0, 5), -code);
    }

    public static SqlException create(int code) {
        return build(null, code, null);
    }

    public static SqlException forCode(int code) {
        return create(code);
    }

    public static SqlException createError(int code) {
        return create(code);
    }

    /** The code's message with detail put in its marker. */
    public static SqlException createError(int code, String detail) {
        return withDetail(null, code, detail);
    }

    public static SqlException createError(int code, Throwable cause) {
        return withDetail(cause, code, cause);
    }

    public static SqlException createNamed(int code, String name) {
        return createError(code, name);
    }

    public static SqlException createWithArg(int code, String arg) {
        return createError(code, arg);
    }

    public static SqlException createErrorWithArg(int code, String arg) {
        return createError(code, arg);
    }

    public static SqlException createException(int code, String detail) {
        return createError(code, detail);
    }

    public static SqlException wrap(int code, Throwable cause) {
        return createError(code, cause);
    }

    public static SqlException createFromCause(int code, Throwable cause) {
        return createError(code, cause);
    }

    public static SqlException causedBy(Throwable cause, int code, String detail) {
        return withDetail(cause, code, detail);
    }

    /** A message given in full, with the code's state. */
    public static SqlException createWithMessage(String message, int code, Throwable cause) {
        return new SqlException(cause, message, getStateString(code), -code);
    }

    public static SqlException fromCode(int code) {
        return create(code);
    }

    /** The code's message with text put in its marker. */
    public static SqlException createWithText(int code, String text) {
        return createError(code, text);
    }

    /**
     * The error of code with args put in its markers; a subCode of 11 or more is the error code
     * instead of code.
     */
    public static SqlException createException(Throwable cause, int code, int subCode, Object[] args) {
        String text = formatMessage(code, subCode, args);
        return new SqlException(cause, text.substring(6), text.substring(0, 5), -(subCode < 11 ? code : subCode));
    }
}
