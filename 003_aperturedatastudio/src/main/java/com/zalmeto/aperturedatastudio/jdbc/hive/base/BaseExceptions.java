package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import com.zalmeto.aperturedatastudio.jdbc.hive.util.ConversionException;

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
        return toSqlException(e, null);
    }

    public SQLException convertException(Exception e)
    {
        return wrapException(e);
    }

    /** An error reported by the server: its message number, arguments, SQLState and vendor code. */
    public SQLException createError(int id, String[] args, String sqlState, int vendorCode)
    {
        return new SQLException(getMessage(id, args), sqlState == null ? "HY000" : sqlState, vendorCode);
    }

    public SQLException createError(int id, String[] args)
    {
        return createException(id, args, null);
    }

    public SQLException createError(int id, String sqlState)
    {
        return createException(id, null, sqlState);
    }

    public SQLException createError(int id)
    {
        return createException(id);
    }

    public SQLException error(int id)
    {
        return createException(id);
    }

    public SQLException createSQLException(int id, String sqlState)
    {
        return createException(id, null, sqlState);
    }

    public SQLException createSQLException(int id, String[] args, String sqlState)
    {
        return createException(id, args, sqlState);
    }

    public SQLException createSQLException(Exception e, String sqlState)
    {
        return toSqlException(e, sqlState);
    }

    public SQLException toSqlException(int id, String[] args, String sqlState)
    {
        return createException(id, args, sqlState);
    }

    /**
     * A failure below the JDBC layer keeps its message number (and, from a ConversionException, its
     * own SQLState unless one is given); an SQLException passes unchanged.
     */
    public SQLException toSqlException(Exception e, String sqlState)
    {
        if (e instanceof SQLException) return (SQLException) e;
        if (e instanceof ConversionException) {
            ConversionException ce = (ConversionException) e;
            return new SQLException(getMessage(ce.getCode(), ce.getArgs()),
                    sqlState == null ? ce.getSqlState() : sqlState, ce.getCode(), e);
        }
        return new SQLException("[" + driverName + "] " + e.getMessage(), sqlState == null ? "HY000" : sqlState, e);
    }

    /** Message id, with the failure's text as its argument and the failure as the cause. */
    public SQLException createException(Exception cause, String sqlState, int id)
    {
        return new SQLException(getMessage(id, new String[] { cause.getMessage() }),
                sqlState == null ? "HY000" : sqlState, id, cause);
    }

    public SQLException toSQLException(Exception e)
    {
        return toSqlException(e, null);
    }

    public SQLException createException(ConversionException e)
    {
        return toSqlException(e, null);
    }

    public SQLException wrap(Exception e)
    {
        return toSqlException(e, null);
    }

    public SQLException wrapError(Exception e)
    {
        return toSqlException(e, null);
    }
}
