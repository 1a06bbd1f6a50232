package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

/**
 * A warning held by a session until it is handed to the caller with the next result. It carries
 * the message, SQL state and code of the error it reports.
 */
public class Diagnostic extends SqlException {

    public Diagnostic(SqlException error) {
        super(error.getCause(), error.getMessage(), error.getSQLState(), error.getVendorCode());
    }
}
