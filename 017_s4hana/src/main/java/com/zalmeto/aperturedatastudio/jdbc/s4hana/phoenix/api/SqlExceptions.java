package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api;

import java.sql.SQLException;

/** Builds the unchecked carriers of SQL errors raised inside the adapter. */
public final class SqlExceptions {
    private SqlExceptions() { }

    /**
     * @param errorContext names the connection the error belongs to
     * @param cause the underlying failure, may be null
     * @param code the driver's error code
     * @return an unchecked exception whose cause is the SQLException
     */
    public static RuntimeException create(Object errorContext, Throwable cause, int code) {
        String text = cause == null ? "Error" : cause.getMessage();
        SQLException sqlException = new SQLException("[" + errorContext + "] " + text, "HY000", code, cause);
        return new RuntimeException(sqlException.getMessage(), sqlException);
    }
}
