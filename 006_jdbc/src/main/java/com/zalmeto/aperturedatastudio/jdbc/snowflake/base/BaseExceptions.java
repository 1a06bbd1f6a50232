package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ConverterException;

import java.sql.SQLException;

/**
 * Builds the driver's SQLExceptions, their texts taken from the driver's messages by number. While
 * a connection is being made (setConnecting) the errors carry SQLState 08001, the state of a
 * connection that could not be established; otherwise HY000.
 */
public class BaseExceptions
{
    private BaseMessages messages;
    private boolean withDriver = true;
    private volatile boolean connecting;

    public BaseExceptions()
    {
    }

    public BaseExceptions(BaseMessages messages, boolean withDriver)
    {
        this.messages = messages;
        this.withDriver = withDriver;
    }

    public BaseMessages getMessages()
    {
        if (messages == null) messages = BaseMessages.getInstance();
        return messages;
    }

    public void setConnecting(boolean connecting)
    {
        this.connecting = connecting;
    }

    private String defaultState()
    {
        return connecting ? "08001" : "HY000";
    }

    public SQLException createException(int code)
    {
        return createExceptionWithParams(code, null);
    }

    /** A driver error with the message number as vendor code and args put in its text. */
    public SQLException createExceptionWithParams(int code, String[] args)
    {
        return new SQLException(getMessages().getMessage(code, args, withDriver), defaultState(), code);
    }

    public SQLException createExceptionWithState(int code, String sqlState)
    {
        return new SQLException(getMessages().getMessage(code, null, withDriver), sqlState, code);
    }

    /** A driver error of the message number. */
    public SQLException newError(int code)
    {
        return createException(code);
    }

    /** A driver error of the message number with the given SQLState. */
    public SQLException create(int code, String sqlState)
    {
        return createExceptionWithState(code, sqlState);
    }

    /** The messages the errors take their texts from. */
    public BaseMessages getMessageBundle()
    {
        return getMessages();
    }

    public SQLException getException(int code)
    {
        return createException(code);
    }

    public SQLException fromCode(int code)
    {
        return createException(code);
    }

    /** A failed read or write of a file or stream, as error 6024 with the failure as cause. */
    public SQLException fromIOException(java.io.IOException e)
    {
        SQLException x = createExceptionWithParams(6024, new String[] { e.getMessage() });
        x.initCause(e);
        return x;
    }

    /** A failed conversion as the driver error of its number and arguments. */
    public SQLException wrapException(ConverterException e)
    {
        SQLException x = createExceptionWithParams(e.getErrorNumber(), e.getArguments());
        x.initCause(e);
        return x;
    }

    /** A failure while handling a value: a ConverterException as above, any other as error 6024. */
    public SQLException wrapException(Exception e)
    {
        if (e instanceof ConverterException)
            return wrapException((ConverterException) e);
        if (e instanceof SQLException)
            return (SQLException) e;
        SQLException x = createException(6024);
        x.initCause(e);
        return x;
    }
}
