package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

/**
 * Error shortcuts of the storage code, made as SqlErrors makes them.
 */
public final class ErrorFactory {

    private ErrorFactory() {
    }

    public static SqlException createError(int code, String detail) {
        return SqlErrors.createError(code, detail);
    }

    public static SqlException createErrorWithArgs(int code, Object[] args) {
        String text = SqlErrors.formatMessage(code, 0, args);
        return new SqlException(null, text.substring(6), text.substring(0, 5), -code);
    }
}
