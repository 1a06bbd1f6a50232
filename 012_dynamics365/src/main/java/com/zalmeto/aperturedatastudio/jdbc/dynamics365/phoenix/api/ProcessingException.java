package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api;

/** A driver error with its numbered code, negative for the driver's own codes (-9500). */
public class ProcessingException extends RuntimeException
{
    private final int errorCode;

    public ProcessingException(String message, Throwable cause, int errorCode)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public Integer getErrorCode()
    {
        return errorCode;
    }
}
