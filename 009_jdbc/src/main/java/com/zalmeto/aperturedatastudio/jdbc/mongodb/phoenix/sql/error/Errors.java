package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

/** Short form of ErrorFactory for the asynchronous result queue. */
public final class Errors {
    private Errors() {
    }

    public static SqlException error(int code) {
        return ErrorFactory.error(code);
    }

    public static SqlException error(int code, Throwable cause) {
        return ErrorFactory.error(code, cause);
    }
}
