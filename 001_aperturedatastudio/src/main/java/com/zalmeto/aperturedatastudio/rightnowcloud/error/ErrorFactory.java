package com.zalmeto.aperturedatastudio.rightnowcloud.error;

import com.zalmeto.aperturedatastudio.rightnowcloud.resources.ResourceManager;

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

    public static SchemaException createError(int code, Object... args) {
        return new SchemaException(errorMessage(code, args), null, code);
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

    /** Fails with an IllegalStateException when an internal condition doesn't hold. */
    public static void check(boolean condition) {
        check(condition, null);
    }

    public static void check(boolean condition, String message) {
        if (!condition)
            throw new IllegalStateException(message);
    }
}
