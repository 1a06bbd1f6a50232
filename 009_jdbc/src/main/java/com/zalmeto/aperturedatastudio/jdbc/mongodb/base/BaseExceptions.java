package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Builds the driver's SQLExceptions, their texts taken from the driver's messages by number.
 */
public class BaseExceptions
{
    private BaseMessages messages;
    private boolean withDriver = true;

    public BaseExceptions()
    {
    }

    public BaseExceptions(String driverName) throws SQLException
    {
        init(driverName);
    }

    public BaseExceptions(BaseMessages messages, boolean withDriver)
    {
        initFromMessages(messages, withDriver);
    }

    public void init(String driverName) throws SQLException
    {
        this.messages = new BaseMessages(driverName);
    }

    public void initFromMessages(BaseMessages messages, boolean withDriver)
    {
        this.messages = messages;
        this.withDriver = withDriver;
    }

    public BaseMessages getMessages()
    {
        if (messages == null) messages = BaseMessages.getInstance();
        return messages;
    }

    public SQLException createException(int code)
    {
        return createException(code, null);
    }

    /** A driver error with SQLState HY000 and the message number as vendor code. */
    public SQLException createException(int code, String[] args)
    {
        return new SQLException(getMessages().getMessage(code, args, withDriver), "HY000", code);
    }

    public SQLException newException(int code, String sqlState)
    {
        return new SQLException(getMessages().getMessage(code, null, withDriver), sqlState, code);
    }

    public SQLException createError(int code)
    {
        return createException(code);
    }

    public SQLException getException(int code)
    {
        return createException(code);
    }

    public SQLException wrapException(Exception e)
    {
        if (e instanceof SQLException) return (SQLException) e;
        if (e instanceof LoadException) return wrapLoadException((LoadException) e);
        if (e instanceof SqlException) return new SQLException(e.getMessage(), ((SqlException) e).getSQLState(), ((SqlException) e).getVendorCode(), e);
        return new SQLException(getMessages().getMessage(6009, new String[] { String.valueOf(e.getMessage()) }, withDriver), "HY000", 6009, e);
    }

    /** A failure of the link to the server (SQLState 08S01). */
    public SQLException wrapIOException(IOException e)
    {
        return new SQLException(getMessages().getMessage(6009, new String[] { String.valueOf(e.getMessage()) }, withDriver), "08S01", e);
    }

    public SQLException wrapLoadException(LoadException e)
    {
        return new SQLException(String.valueOf(e.getMessage()), "HY000", e.getCode(), e);
    }
}
