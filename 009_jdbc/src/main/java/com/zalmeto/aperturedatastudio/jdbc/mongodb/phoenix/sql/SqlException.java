package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;

/**
 * An error or warning of the SQL engine, with its message, SQL state and code.
 */
public class SqlException extends PhoenixException {

    public static final SqlException[] EMPTY_ARRAY = new SqlException[0];

    /** The warning for a statement that found no rows (SQL state 02000). */
    public static final SqlException NO_DATA = new SqlException(null, "no data", "02000", 100);

    public SqlException(Throwable cause, String message, String state, int code) {
        super(cause, state, message, code);
    }

    @Override
    public String getMessage() {
        return detail;
    }

    public String getSQLState() {
        return sqlState;
    }

    public int getVendorCode() {
        return code;
    }
}
