package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Builds the driver's SQLExceptions by message number: the driver's name, then the message's text
 * with its arguments; the number is the vendor code; the SQLState is HY000 unless given.
 */
public class BaseExceptions
{
    private String driverName;
    private BaseMessages messages;
    /** Errors noted while work goes on, chained by setNextException. */
    public SQLException recorded;

    /** Made by name for the reflective creator; init or initFromMessages sets it up. */
    public BaseExceptions()
    {
    }

    /** Exceptions whose texts come from messages; nt4 is kept for the creators' signature. */
    public BaseExceptions(BaseMessages messages, boolean nt4)
    {
        this(messages);
    }

    public void init(String driverName)
    {
        initFromMessages(new BaseMessages(driverName), false);
    }

    public void initFromMessages(BaseMessages messages, boolean nt4)
    {
        this.messages = messages;
        this.driverName = messages.getDriverName();
    }

    /** Notes an error without throwing it. */
    public void record(SQLException e)
    {
        if (recorded == null) recorded = e;
        else recorded.setNextException(e);
    }

    /** Message id chained to cause: with position 1 the new message comes first, else after the cause. */
    public SQLException annotate(SQLException cause, int position, int id)
    {
        SQLException added = createException(id);
        if (position == 1) {
            added.setNextException(cause);
            return added;
        }
        cause.setNextException(added);
        return cause;
    }

    public SQLException createChained(SQLException cause, int position, int id)
    {
        return annotate(cause, position, id);
    }

    public SQLException create(int id, String arg)
    {
        return newException(id, arg);
    }

    public SQLException create(int id, String[] args)
    {
        return createException(id, args);
    }

    public SQLException create(int id, String[] args, String sqlState)
    {
        return createException(id, args, sqlState);
    }

    public SQLException getException(int id, String[] args, String sqlState, int vendorCode)
    {
        return newException(id, args, sqlState, vendorCode);
    }

    public BaseExceptions(String driverName)
    {
        this(new BaseMessages(driverName));
    }

    /** Exceptions whose texts come from messages, such as a product's own message class. */
    public BaseExceptions(BaseMessages messages)
    {
        this.messages = messages;
        this.driverName = messages.getDriverName();
    }

    public BaseMessages getMessages()
    {
        return messages;
    }

    /** The source of this object's texts: this object, whose getMessages gives them. */
    public BaseExceptions getMessageSource()
    {
        return this;
    }

    /** True while a connect runs under a login timeout. */
    public volatile boolean loginTimeoutActive;

    public void setLoginTimeoutActive(boolean active)
    {
        loginTimeoutActive = active;
    }

    /** The text of message id with its arguments, after the driver's name. */
    public String getMessage(int id, String[] args)
    {
        return "[" + driverName + "] " + messages.getMessage(id, args);
    }

    public SQLException createException(int id, String[] args, String sqlState)
    {
        return new SQLException(getMessage(id, args), sqlState == null ? "HY000" : sqlState, id);
    }

    public SQLException createException(int id, String[] args, String sqlState, int vendorCode)
    {
        return newException(id, args, sqlState, vendorCode);
    }

    public SQLException createException(int id, String[] args)
    {
        return createException(id, args, null);
    }

    public SQLException createException(int id)
    {
        return createException(id, null, null);
    }

    public SQLException create(int id)
    {
        return createException(id);
    }

    public SQLException getException(int id)
    {
        return createException(id);
    }

    public SQLException createExceptionWithArgs(int id, String[] args)
    {
        return createException(id, args);
    }

    public SQLException createExceptionWithState(int id, String sqlState)
    {
        return createException(id, null, sqlState);
    }

    /** An SQLException passes unchanged; any other exception becomes the cause of one with its text. */
    public SQLException wrapException(Exception e)
    {
        if (e instanceof SQLException) return (SQLException) e;
        return new SQLException("[" + driverName + "] " + e.getMessage(), "HY000", e);
    }

    public SQLException toSqlException(Exception e)
    {
        return toSQLException(e);
    }

    public SQLException wrapIOException(IOException e)
    {
        return fromIOException(e);
    }

    public SQLException convertException(Exception e)
    {
        return wrapException(e);
    }

    public SQLException wrap(Exception e)
    {
        return wrapException(e);
    }

    public SQLException getError(int id)
    {
        return createException(id);
    }

    public SQLException createError(int id)
    {
        return createException(id);
    }

    public SQLException createWithArgs(int id, String[] args)
    {
        return createException(id, args);
    }

    public SQLException formatException(int id, String[] args)
    {
        return createException(id, args);
    }

    /** Message id for a value out of the range of its target type (SQLState 22003). */
    public SQLException createOutOfRange(int id)
    {
        return createException(id, null, "22003");
    }

    public SQLException newException(int id, String arg)
    {
        return createException(id, arg == null ? null : new String[]{arg});
    }

    public SQLException newException(int id, String[] args)
    {
        return createException(id, args);
    }

    /** Message id with its arguments, SQLState and a vendor code of its own, such as the server's SQLCODE. */
    public SQLException newException(int id, String[] args, String sqlState, int vendorCode)
    {
        return new SQLException(getMessage(id, args), sqlState == null ? "HY000" : sqlState, vendorCode);
    }

    public SQLException create(int id, String[] args, String sqlState, int vendorCode)
    {
        return newException(id, args, sqlState, vendorCode);
    }

    /** The message of the DRDA error (its number and arguments) with the SQLState given, caused by it. */
    public SQLException toSqlException(DrdaException e, String sqlState)
    {
        SQLException result = createException(e.getCode(), e.getArgs(), sqlState);
        result.initCause(e);
        return result;
    }

    public SQLException toSQLException(DrdaException e)
    {
        return toSqlException(e, null);
    }

    public SQLException fromDrdaException(DrdaException e)
    {
        return toSqlException(e, null);
    }

    public SQLException fromDrdaException(DrdaException e, String sqlState)
    {
        return toSqlException(e, sqlState);
    }

    public SQLException translate(DrdaException e)
    {
        return toSqlException(e, null);
    }

    /** A DRDA error by its message; any other exception as wrapException does. */
    public SQLException toSQLException(Exception e)
    {
        return e instanceof DrdaException ? toSqlException((DrdaException) e, null) : wrapException(e);
    }

    public SQLException translate(Exception e)
    {
        return toSQLException(e);
    }

    /** An IOException that carries a DRDA error reports that error; any other is a connection failure (08006) caused by it. */
    public SQLException fromIOException(IOException e)
    {
        if (e.getCause() instanceof DrdaException) return toSqlException((DrdaException) e.getCause(), "08006");
        return new SQLException("[" + driverName + "] " + e.getMessage(), "08006", e);
    }
}
