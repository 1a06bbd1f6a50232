package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

/**
 * Builds the driver's exception from a finished message.
 */
final class ExceptionHelper {

    private ExceptionHelper() {
    }

    /** The message with its SQL state; the vendor code is the negated error code, as ExceptionFactory gives it. */
    static PhoenixException createException(String message, String sqlState, int code) {
        return new SqlException(null, message, sqlState, -code);
    }
}
