package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

/** Builds a PhoenixException from a finished message, its SQL state and vendor code. */
public final class ExceptionBuilder {
    private ExceptionBuilder() {
    }

    public static PhoenixException build(String message, String sqlState, int errorCode) {
        return new SqlException(null, message, sqlState, errorCode);
    }
}
