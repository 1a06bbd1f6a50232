package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ResultResponse;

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
}
