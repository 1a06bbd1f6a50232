package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;

/**
 * Errors of the API layer by code, made as the engine's SqlErrors makes them.
 */
public final class PhoenixErrors {

    private PhoenixErrors() {
    }

    public static SqlException forCode(int code) {
        return SqlErrors.forCode(code);
    }
}
