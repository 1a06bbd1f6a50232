package com.zalmeto.aperturedatastudio.rightnowcloud.error;

/**
 * Errors of the row limits.
 */
public class SchemaErrors {

    public static SchemaException rowLimitError(int code) {
        return ErrorFactory.createError(code);
    }
}
