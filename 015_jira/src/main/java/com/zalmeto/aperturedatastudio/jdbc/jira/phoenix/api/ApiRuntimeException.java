package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

/**
 * An error raised while a fetch runs, passed on to the caller unchanged.
 */
public class ApiRuntimeException extends RuntimeException
{
    public ApiRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
