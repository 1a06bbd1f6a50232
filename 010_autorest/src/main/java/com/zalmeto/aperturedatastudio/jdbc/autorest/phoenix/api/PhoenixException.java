package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api;

/**
 * Error raised by the driver framework; carries the driver error code.
 */
public class PhoenixException extends RuntimeException
{
    private final int errorCode;

    public PhoenixException(int errorCode, String message, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
