package com.zalmeto.aperturedatastudio.jdbc.oracle.util;

/**
 * A failure to encode, decode or move bytes, carrying the message code that BaseExceptions turns
 * into an SQLException.
 */
public class ConversionException extends Exception {
    private final int code;

    public ConversionException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
