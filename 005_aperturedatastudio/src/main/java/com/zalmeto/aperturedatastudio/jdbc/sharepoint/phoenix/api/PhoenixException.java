package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api;

/** An error of the driver, with its error code. */
public class PhoenixException extends RuntimeException {
    private final int errorCode;

    public PhoenixException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
