package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error;

/**
 * Raising the engine's errors where a statement, not an expression, is wanted.
 */
public final class Errors {

    private Errors() {
    }

    /** Throws the error of the code, naming the part of the engine that raised it. */
    public static void raise(int code, String name) {
        throw SqlErrors.createNamed(code, name);
    }
}
