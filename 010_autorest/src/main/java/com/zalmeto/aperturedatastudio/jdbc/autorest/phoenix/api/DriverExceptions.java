package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorContext;

import java.util.Arrays;
import java.util.logging.Level;

/**
 * Builds the driver's exceptions: an error code, its arguments and an optional cause.
 */
public final class DriverExceptions
{
    private DriverExceptions()
    {
    }

    public static PhoenixException create(int code, Object[] args)
    {
        return create(null, null, code, args);
    }

    /**
     * The error is logged on the context when one is given.
     */
    public static PhoenixException create(ErrorContext context, Throwable cause, int code, Object[] args)
    {
        StringBuilder sb = new StringBuilder("[").append(code).append(']');
        if (args != null && args.length > 0)
        {
            sb.append(' ').append(Arrays.toString(args));
        }
        if (cause != null && cause.getMessage() != null)
        {
            sb.append(": ").append(cause.getMessage());
        }
        PhoenixException pe = new PhoenixException(code, sb.toString(), cause);
        if (context != null)
        {
            context.log(Level.FINE, pe.getMessage());
        }
        return pe;
    }

    public static PhoenixException forCode(int code)
    {
        return create(code, null);
    }

    /**
     * A PhoenixException is returned unchanged; anything else is wrapped with code -1.
     */
    public static PhoenixException wrap(Exception e)
    {
        if (e instanceof PhoenixException)
        {
            return (PhoenixException) e;
        }
        return create(null, e, -1, null);
    }

    public static PhoenixException wrapWithCode(ErrorContext context, Exception e, int code)
    {
        return create(context, e, code, null);
    }

    public static PhoenixException createException(Exception e)
    {
        return wrap(e);
    }
}
