/*
 * Throws error 201 with the given message when a required condition is false; a null message
 * becomes empty. requireTrue and requireTrueOrThrow throw a checked PhoenixException, and
 * requireTrueUnchecked throws an error from SqlErrors.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;

public class Preconditions {

    public static void requireTrue(boolean state) throws PhoenixException {
        requireTrueOrThrow(state, null);
    }

    public static void requireTrueOrThrow(boolean state, String message) throws PhoenixException {
        if (!state) {
            if (message == null) {
                message = "";
            }
            throw PhoenixErrorFactory.createError(201, message);
        }
    }

    public static void requireTrueUnchecked(boolean b, String message) {
        if (!b) {
            if (message == null) {
                message = "";
            }
            throw SqlErrors.createError(201, message);
        }
    }

}
