package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ResultResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.ErrorCodes;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Base of the error factories: the logger errors are reported to, the errors each factory makes,
 * and static short forms over PhoenixErrorFactory's message table.
 */
public abstract class BaseErrorFactory {

    protected final AsyncLogger contextLogger;

    protected BaseErrorFactory(AsyncLogger contextLogger) {
        this.contextLogger = contextLogger;
    }

    /** An error from an exception thrown inside functionName. */
    public abstract PhoenixException createWrappedError(Exception ex, String functionName);

    /** The error for errorCode, logged with the response it came from. */
    public abstract PhoenixException createLoggedError(int errorCode, ResultResponse response, Object... arguments);

    /** An error for an exception nothing more is known about. */
    public abstract PhoenixException createGenericError(Exception cause);

    public static PhoenixException createError(int errorCode) {
        return PhoenixErrorFactory.createErrorForCode(errorCode);
    }

    public static PhoenixException createError(int errorCode, Object argument) {
        return PhoenixErrorFactory.createErrorWithArgs(errorCode, argument);
    }

    public static PhoenixException createError(AsyncLogger logger, Throwable cause, int errorCode) {
        return PhoenixErrorFactory.createErrorWithCause(logger, cause, errorCode);
    }

    /** The I/O or URI error for such a cause, else the generic error (9905). */
    public static PhoenixException createError(Exception cause) {
        if (cause instanceof IOException) {
            return PhoenixErrorFactory.createIoError((IOException) cause);
        }
        if (cause instanceof URISyntaxException) {
            return PhoenixErrorFactory.createUriSyntaxError((URISyntaxException) cause);
        }
        return PhoenixErrorFactory.createErrorWithCause(PhoenixErrorFactory.getLogBuilder(), cause, PhoenixErrorFactory.ERROR_CODE_9905);
    }

    public static PhoenixException create(int errorCode) {
        return PhoenixErrorFactory.createErrorForCode(errorCode);
    }

    public static PhoenixException create(AsyncLogger logger, Throwable cause, int errorCode, Object... arguments) {
        return PhoenixErrorFactory.createErrorWithCauseAndArgs(logger, cause, errorCode, arguments);
    }

    public static PhoenixException createWithArg(int errorCode, String argument) {
        return PhoenixErrorFactory.createErrorWithArgs(errorCode, argument);
    }

    public static PhoenixException createWithArgs(int errorCode, Object[] arguments) {
        return PhoenixErrorFactory.createErrorWithArgs(errorCode, arguments);
    }

    public static PhoenixException wrap(AsyncLogger logger, Throwable cause, int errorCode) {
        return PhoenixErrorFactory.createErrorWithCause(logger, cause, errorCode);
    }

    public static PhoenixException wrapWithArgs(AsyncLogger logger, Throwable cause, int errorCode, Object[] arguments) {
        return PhoenixErrorFactory.createErrorWithCauseAndArgs(logger, cause, errorCode, arguments);
    }

    /** An error of the SQL engine's table (SqlErrors) with detail in its marker. */
    public static SqlException newError(int errorCode, String detail) {
        return SqlErrors.createError(errorCode, detail);
    }

    /** An error of the SQL engine's table caused by cause; detail may be null. */
    public static SqlException fromThrowable(Throwable cause, int errorCode, String detail) {
        return SqlErrors.causedBy(cause, errorCode, detail);
    }

    /** The engine's "feature not supported" error (SQLState 0A000) for feature. */
    public static SqlException notSupported(String feature) {
        return SqlErrors.createError(ErrorCodes.X_0A000, feature);
    }

    public static PhoenixException createErrorWithCode(int errorCode) {
        return PhoenixErrorFactory.createErrorForCode(errorCode);
    }

    public static PhoenixException createSqlError(int errorCode) {
        return PhoenixErrorFactory.createErrorForCode(errorCode);
    }

    public static PhoenixException createErrorWithArg(int errorCode, String argument) {
        return PhoenixErrorFactory.createErrorWithArgs(errorCode, argument);
    }

    public static PhoenixException raiseErrorWithArgs(int errorCode, Object[] arguments) {
        return PhoenixErrorFactory.createErrorWithArgs(errorCode, arguments);
    }

    public static PhoenixException raiseErrorWithCauseAndArgs(AsyncLogger logger, Exception cause, int errorCode, Object[] arguments) {
        return PhoenixErrorFactory.createErrorWithCauseAndArgs(logger, cause, errorCode, arguments);
    }

    /** The error for errorCode caused by cause, with argument put in its marker. */
    public static PhoenixException wrapWithArg(Exception cause, int errorCode, String argument) {
        return PhoenixErrorFactory.createErrorWithCauseAndArgs(PhoenixErrorFactory.getLogBuilder(), cause, errorCode, argument);
    }

    public static PhoenixException fromException(IOException cause) {
        return PhoenixErrorFactory.createIoError(cause);
    }
}
