package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.ErrorCodes;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;

/**
 * An error or warning of the SQL layer: message, SQL state and vendor code. Codes made from the
 * error table are negative.
 */
public class SqlException extends PhoenixException {

    private static final long serialVersionUID = 1L;

    public static final SqlException[] EMPTY_ARRAY = new SqlException[0];

    /** What a session with no warnings reports. */
    public static final SqlException[] NO_WARNINGS = EMPTY_ARRAY;

    /** The "no data" completion condition, state 02000. */
    public static final SqlException NO_ROWS_AFFECTED = SqlErrors.create(ErrorCodes.N_02000);

    public SqlException(Throwable cause, String message, String state, int code) {
        super(cause, message, state, code);
    }

    @Override
    public String getMessage() {
        return message;
    }

    public String getSQLState() {
        return getState();
    }

    public int getErrorCode() {
        return getCode();
    }
}
