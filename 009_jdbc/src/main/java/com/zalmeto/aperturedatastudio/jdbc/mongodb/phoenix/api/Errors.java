package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;

import java.sql.SQLException;

/**
 * Errors and warnings the engine raises from the driver layer.
 */
public final class Errors {

    private Errors() {
    }

    /** The JDBC exception as an engine exception with the same message, SQL state and code. */
    public static SqlException wrap(SQLException cause) {
        return new SqlException(cause, cause.getMessage(), cause.getSQLState(), cause.getErrorCode());
    }

    /** The warning of the given code, its arguments put into the code's message. */
    public static Diagnostic newWarning(int code, Object[] args) {
        return new Diagnostic(ErrorFactory.error(code, args));
    }
}
