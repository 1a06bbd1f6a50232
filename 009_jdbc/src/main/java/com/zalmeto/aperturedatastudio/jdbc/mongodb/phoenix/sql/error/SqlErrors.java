package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

/** Short form of ErrorFactory for the REST layer. */
public final class SqlErrors {
    private SqlErrors() {
    }

    public static SqlException error(int code) {
        return ErrorFactory.error(code);
    }
}
