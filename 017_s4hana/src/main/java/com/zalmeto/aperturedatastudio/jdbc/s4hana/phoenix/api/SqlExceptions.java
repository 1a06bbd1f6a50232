package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

/** Builds the SQL errors raised inside the adapter, as errors of the SQL engine. */
public final class SqlExceptions {
    private SqlExceptions() { }

    /**
     * @param errorContext names the connection the error belongs to
     * @param cause the underlying failure, may be null
     * @param code the driver's error code
     * @return the engine's SqlException, which reaches the JDBC caller with the code
     */
    public static RuntimeException create(Object errorContext, Throwable cause, int code) {
        String text = cause == null ? "Error" : cause.getMessage();
        return new SqlException(cause, "[" + errorContext + "] " + text, "HY000", code);
    }
}
