package com.zalmeto.aperturedatastudio.rightnowcloud.error;

/**
 * Errors of opening a cloud database and its configuration.
 */
public class DriverErrors {

    public static SchemaException create(int code, Object[] args) {
        return ErrorFactory.createError(code, args);
    }

    public static SchemaException create(int code, String arg) {
        return ErrorFactory.createError(code, arg);
    }

    public static SchemaException fromCode(int code) {
        return ErrorFactory.createError(code);
    }

    public static String message(int code) {
        return ErrorFactory.errorMessage(code);
    }
}
