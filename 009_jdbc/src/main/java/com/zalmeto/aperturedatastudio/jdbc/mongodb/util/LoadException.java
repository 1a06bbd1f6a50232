package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

/**
 * A numbered failure of the driver's utility and network layer. The flag marks a failure of the
 * link to the server, after which the connection can no longer be used.
 */
public class LoadException extends Exception
{
    private final int code;
    private final boolean connectionLost;

    public LoadException(int code)
    {
        this(code, formatMessage(code, null), false);
    }

    public LoadException(int code, String message)
    {
        this(code, message, false);
    }

    public LoadException(int code, boolean connectionLost)
    {
        this(code, formatMessage(code, null), connectionLost);
    }

    public LoadException(int code, String message, boolean connectionLost)
    {
        super(message);
        this.code = code;
        this.connectionLost = connectionLost;
    }

    public int getCode()
    {
        return code;
    }

    public boolean isConnectionLost()
    {
        return connectionLost;
    }

    /** The text of message code, with detail appended when given. */
    public static String formatMessage(int code, String detail)
    {
        return "Error " + code + (detail == null ? "" : ": " + detail);
    }
}
