package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.ErrorCodes;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.logging.Level;

/**
 * Short forms of the driver's exceptions: coded ones are made by PhoenixErrorFactory from its
 * message table; SQLExceptions and ready messages become SqlExceptions, logged at CONFIG on the
 * current session's logger.
 */
public final class ExceptionFactory {

    private ExceptionFactory() {
    }

    public static PhoenixException createFromCode(int code, Object... args) {
        return PhoenixErrorFactory.createErrorWithArgs(code, args);
    }

    public static PhoenixException create(int code, Object... args) {
        return PhoenixErrorFactory.createErrorWithArgs(code, args);
    }

    public static PhoenixException createWithCause(AsyncLogger logger, Throwable cause, int code, Object... args) {
        return PhoenixErrorFactory.createErrorWithCauseAndArgs(logger, cause, code, args);
    }

    /** The error for code, or for subCode when one is given, caused by cause. */
    public static PhoenixException wrap(Throwable cause, int code, int subCode, Object... args) {
        return PhoenixErrorFactory.createErrorWithCauseAndArgs(null, cause, subCode == 0 ? code : subCode, args);
    }

    /** An I/O failure while handling scope. */
    public static PhoenixException wrapIOException(IOException cause, String scope) {
        return PhoenixErrorFactory.createIoErrorWithMessage(cause, scope);
    }

    public static PhoenixException uriSyntaxException(URISyntaxException cause) {
        return PhoenixErrorFactory.createUriSyntaxError(cause);
    }

    /** State 0A000: the feature is not supported by this driver. */
    public static PhoenixException notSupported(String feature) {
        return SqlErrors.createError(ErrorCodes.X_0A000, feature);
    }

    /** The SQLException's text, state and code carried over. */
    public static PhoenixException fromSqlException(SQLException e) {
        log(e.toString(), e);
        return new SqlException(e, e.toString(), e.getSQLState(), Math.abs(e.getErrorCode()));
    }

    /** A ready message with its state; the code is kept as a positive number. */
    public static PhoenixException createException(String message, String sqlState, int code) {
        log(message, null);
        return new SqlException(null, message, sqlState, Math.abs(code));
    }

    private static void log(String message, Throwable cause) {
        AsyncLogger logger = PhoenixErrorFactory.getLogBuilder();
        if (logger != null && logger.isLoggable(Level.CONFIG)) {
            logger.startLogMessage(message);
            if (cause != null) {
                logger.log(Level.CONFIG, "PhoenixException", cause);
            } else {
                logger.log(Level.CONFIG, "PhoenixException");
            }
        }
    }
}
