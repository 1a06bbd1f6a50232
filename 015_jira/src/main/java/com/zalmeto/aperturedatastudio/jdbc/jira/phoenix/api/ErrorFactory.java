package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.LogBuilder;

import java.io.IOException;

/** Makes the driver's errors; a session's instance logs them on the session's log. */
public final class ErrorFactory
{
    private final LogBuilder log;

    public ErrorFactory(LogBuilder log)
    {
        this.log = log;
    }

    /** The error code with its arguments, caused by cause. */
    public ApiException create(Throwable cause, int code, Object[] args)
    {
        return ApiException.create(log, cause, code, args);
    }

    public static ApiException fromCode(int code)
    {
        return ApiException.forCode(code);
    }

    public static ApiException fromCause(LogBuilder log, Throwable cause, int code)
    {
        return ApiException.create(log, cause, code);
    }

    /** A failure (an I/O or URI syntax error) as a driver error. */
    public static ApiException wrap(Exception e)
    {
        return ApiException.create(e, e instanceof IOException ? "I/O error" : "error");
    }
}
