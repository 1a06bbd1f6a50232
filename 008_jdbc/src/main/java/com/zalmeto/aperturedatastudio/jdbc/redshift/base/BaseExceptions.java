package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

import java.sql.SQLException;

/**
 * Builds the driver's SQLExceptions from numbered messages.
 */
public class BaseExceptions
{
    private final BaseMessages messages;

    public BaseExceptions(BaseMessages messages)
    {
        this.messages = messages;
    }

    public SQLException createException(int code, String[] args, String sqlState, int vendorCode, Exception cause)
    {
        return new SQLException(messages.getMessage(code, args, false), sqlState, vendorCode, cause);
    }

    public SQLException createException(int code, String[] args, String sqlState)
    {
        return createException(code, args, sqlState, 0, null);
    }
}
