package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * A checked error of the SQL layer, for calls whose callers must handle a failure: message, SQL
 * state and vendor code, as SqlException carries them unchecked.
 */
public class SqlCheckedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String sqlState;
    private final int errorCode;

    public SqlCheckedException(String message, String sqlState, int errorCode, Throwable cause) {
        super(message, cause);
        this.sqlState = sqlState;
        this.errorCode = errorCode;
    }

    public String getSQLState() {
        return sqlState;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
