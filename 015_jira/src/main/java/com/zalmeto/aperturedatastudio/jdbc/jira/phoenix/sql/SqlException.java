package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql;

import java.sql.SQLException;

/**
 * An error raised by the SQL engine.
 */
public class SqlException extends SQLException
{
    public SqlException(String message, String sqlState, int code)
    {
        super(message, sqlState, code);
    }
}
