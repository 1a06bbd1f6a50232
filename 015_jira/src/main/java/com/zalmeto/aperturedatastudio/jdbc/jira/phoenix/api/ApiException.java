package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.LogBuilder;

import java.util.Arrays;
import java.util.MissingResourceException;

/**
 * Unchecked driver error carrying a numeric error code (ErrorCodes, RestErrorCodes); it is thrown
 * from methods without a throws clause.
 */
public class ApiException extends RuntimeException
{
    private static final CloudLocalMessages MESSAGES = new CloudLocalMessages() { };

    private final int errorCode;

    public ApiException(int errorCode, String message, Throwable cause)
    {
        super("[" + errorCode + "] " + message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    /** The message of the code with its arguments from the CloudLocal messages, else "Error code [arguments]". */
    static String text(int code, Object... args)
    {
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++)
            params[i] = String.valueOf(args[i]);
        try
        {
            return MESSAGES.getMessage(code, params);
        }
        catch (MissingResourceException e)
        {
            return "Error " + code + (args.length == 0 ? "" : " " + Arrays.toString(args));
        }
    }

    public static ApiException forCode(int code)
    {
        return new ApiException(code, text(code), null);
    }

    public static ApiException create(int code, Object... args)
    {
        return args.length == 0 ? forCode(code) : withArgs(code, args);
    }

    public static ApiException create(Throwable cause, String context)
    {
        return new ApiException(BaseErrorCodes.DEFAULT_ERROR, context + ": " + cause.getMessage(), cause);
    }

    public static ApiException withArgs(int code, Object... args)
    {
        return new ApiException(code, text(code, args), null);
    }

    public static ApiException create(LogBuilder log, Throwable cause, int code, Object... args)
    {
        ApiException e = new ApiException(code, text(code, args) + ": " + cause.getMessage(), cause);
        if (log != null)
        {
            log.log(java.util.logging.Level.FINE, e.getMessage());
        }
        return e;
    }

    public static ApiException createWithCause(LogBuilder log, Throwable cause, int code, Object... args)
    {
        return create(log, cause, code, args);
    }

    /** An error of this one's code for an option the driver does not know or accepts not. */
    public ApiException invalidOption(String name)
    {
        return new ApiException(errorCode, "Invalid option " + name, null);
    }

    /** An error of this one's code for an option value of the wrong form. */
    public ApiException invalidOptionValue(String name)
    {
        return new ApiException(errorCode, "Invalid value of option " + name, null);
    }

    public ApiException createException(Throwable cause, int code, Object... args)
    {
        return new ApiException(code, text(code, args), cause);
    }

    public static ApiException missingProperty(String name)
    {
        return new ApiException(BaseErrorCodes.DEFAULT_ERROR, "Missing property " + name, null);
    }

    public static ApiException wrap(Throwable cause)
    {
        return cause instanceof ApiException ? (ApiException) cause : wrapWithCode(null, cause, BaseErrorCodes.DEFAULT_ERROR);
    }

    /** An ApiException as it is; any other error wrapped with the given code. */
    public static ApiException wrap(Object logger, Throwable cause, int code)
    {
        return cause instanceof ApiException ? (ApiException) cause : wrapWithCode(logger, cause, code);
    }

    public static ApiException wrapWithCode(Object logger, Throwable cause, int code)
    {
        return new ApiException(code, String.valueOf(cause.getMessage()), cause);
    }
}

