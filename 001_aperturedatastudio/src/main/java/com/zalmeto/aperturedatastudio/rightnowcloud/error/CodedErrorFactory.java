package com.zalmeto.aperturedatastudio.rightnowcloud.error;

/**
 * Errors of invalid settings, by code.
 */
public class CodedErrorFactory {

    public static SchemaException codedError(int code, Object[] args) {
        return ErrorFactory.createError(code, args);
    }
}
