package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.sql.SQLException;

/**
 * Builds the driver's SQLExceptions by message number: the text names the driver, the number and
 * the arguments; the number is the vendor code; the SQLState is HY000 unless given.
 */
public class BaseExceptions
{
    private final String driverName;

    public BaseExceptions(String driverName)
    {
        this.driverName = driverName;
    }

    /** The text of message id with its arguments. */
    public String getMessage(int id, String[] args)
    {
        StringBuilder sb = new StringBuilder("[").append(driverName).append("] Driver error ").append(id);
        if (args != null) {
            for (int i = 0; i < args.length; i++) sb.append(i == 0 ? ": " : ", ").append(args[i]);
        }
        return sb.toString();
    }

    public SQLException createException(int id, String[] args, String sqlState)
    {
        return new SQLException(getMessage(id, args), sqlState == null ? "HY000" : sqlState, id);
    }

    public SQLException createException(int id, String[] args)
    {
        return createException(id, args, null);
    }

    public SQLException createException(int id, String sqlState)
    {
        return createException(id, null, sqlState);
    }

    public SQLException createException(int id)
    {
        return createException(id, null, null);
    }

    public SQLException getException(int id)
    {
        return createException(id);
    }

    /** An SQLException passes unchanged; any other exception becomes the cause of one with its text. */
    public SQLException wrapException(Exception e)
    {
        if (e instanceof SQLException) return (SQLException) e;
        return new SQLException("[" + driverName + "] " + e.getMessage(), "HY000", e);
    }

    public SQLException convertException(Exception e)
    {
        return wrapException(e);
    }
}
