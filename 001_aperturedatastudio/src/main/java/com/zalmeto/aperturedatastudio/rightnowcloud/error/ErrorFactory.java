package com.zalmeto.aperturedatastudio.rightnowcloud.error;

import com.zalmeto.aperturedatastudio.rightnowcloud.resources.ResourceManager;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.ProtocolMessage;

import com.zalmeto.aperturedatastudio.rightnowutil.CodecException;

import java.sql.SQLException;
import java.text.MessageFormat;

/**
 * Makes {@link SchemaException}s with the numbered texts of the bundle
 * rightnowcloud/resources/error-messages.
 */
public class ErrorFactory {

    /** Codes of a failed JDBC statement and of text that can't be coded. */
    static final int SQL_ERROR = 135;
    static final int CODEC_ERROR = 136;

    private static final int bundle = ResourceManager.getBundleIndex("error-messages", ErrorFactory.class.getClassLoader());

    /** The text of the error code with its arguments in place of {0}, {1}... */
    public static String errorMessage(int code, Object... args) {
        String text = ResourceManager.getString(bundle, Integer.toString(code));
        if (text == null)
            text = "Error " + code;
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    /** The text of the error code, with the arguments put in when substitute is set. */
    public static String formatMessage(int code, boolean substitute, Object[] args) {
        return substitute ? errorMessage(code, args) : errorMessage(code);
    }

    /** The error of a failed statement of a JDBC database, with its message and the cause. */
    public static SchemaException fromSqlException(SQLException e) {
        return create(SQL_ERROR, e);
    }

    /** The error of text that could not be encoded or decoded. */
    public static SchemaException fromCodecException(CodecException e) {
        return create(CODEC_ERROR, e);
    }

    /** The error of the code; like the adapter's errors it carries its SQLSTATE as the source name. */
    public static SchemaException createError(int code, Object... args) {
        return new SchemaException(errorMessage(code, args), sqlStateOf(code), code);
    }

    /** The SQLSTATE of an error code of the engine. */
    static String sqlStateOf(int code) {
        switch (code) {
            case 11: case 27: return "42000";
            case 21: return "42S01";
            case 22: return "42S02";
            case 28: return "42S22";
            case 30: return "21S01";
            case 31: return "25006";
            case 128: return "0A000";
            default: return "HY000";
        }
    }

    public static SchemaException createPlainError(int code) {
        return createError(code);
    }

    public static SchemaException create(int code, Object... args) {
        return createError(code, args);
    }

    /** The error with the cause's message as its argument and the cause attached. */
    public static SchemaException create(int code, Throwable cause) {
        SchemaException error = createError(code, cause.getMessage());
        error.initCause(cause);
        return error;
    }

    public static SchemaException errorForCode(int code) {
        return createError(code);
    }

    public static SchemaException createCode(int code) {
        return createError(code);
    }

    public static SchemaException forCode(int code) {
        return createError(code);
    }

    public static SchemaException createUnsupported(int code) {
        return createError(code);
    }

    public static SchemaException withArgument(int code, String argument) {
        return createError(code, argument);
    }

    public static SchemaException createWithValue(int code, Object value) {
        return createError(code, value);
    }

    public static SchemaException withArguments(int code, Object[] args) {
        return createError(code, args);
    }

    public static SchemaException createWithArgs(int code, Object[] args) {
        return createError(code, args);
    }

    public static SchemaException createErrorWithArgs(int code, Object[] args) {
        return createError(code, args);
    }

    /** An error with its own message and SQLSTATE, e.g. of a reply that could not be parsed. */
    public static SchemaException createWithSqlState(String message, String sqlState, int code) {
        return new SchemaException(message, sqlState, code);
    }

    /** The text of the error code. */
    public static String error(int code) {
        return errorMessage(code);
    }

    public static String messageOf(int code) {
        return errorMessage(code);
    }

    /** The error reply of the protocol that carries the error. */
    public static ProtocolMessage toMessage(SchemaException error) {
        return new ProtocolMessage(error, null);
    }

    /** Fails with the coded error, the message as its argument, when the condition doesn't hold. */
    public static void check(boolean condition, int code, String message) throws SchemaException {
        if (!condition)
            throw createError(code, message);
    }

    public static void require(boolean condition, int code, String argument) throws SchemaException {
        check(condition, code, argument);
    }

    /** Fails with an IllegalStateException when an internal condition doesn't hold. */
    public static void require(boolean condition, String message) {
        check(condition, message);
    }

    public static void assertState(boolean condition, String message) {
        check(condition, message);
    }

    public static void checkState(boolean condition, String message) {
        check(condition, message);
    }

    /** Fails with an IllegalStateException when an internal condition doesn't hold. */
    public static void check(boolean condition) {
        check(condition, null);
    }

    public static void check(boolean condition, String message) {
        if (!condition && strict.get())
            throw new IllegalStateException(message);
    }

    private static final ThreadLocal<Boolean> strict = ThreadLocal.withInitial(() -> Boolean.TRUE);

    /** With strict off, failed internal checks of the calling thread are let pass. */
    public static void setStrict(boolean on) {
        strict.set(on);
    }

    /** One error of the code that carries the errors of a batch, the first as its cause. */
    public static SchemaException createBatch(int code, String sqlState, SchemaException[] errors) {
        SchemaException error = new SchemaException(errorMessage(code), sqlState == null ? sqlStateOf(code) : sqlState, code);
        if (errors.length > 0)
            error.initCause(errors[0]);
        for (int i = 1; i < errors.length; i++)
            error.addSuppressed(errors[i]);
        return error;
    }
}
