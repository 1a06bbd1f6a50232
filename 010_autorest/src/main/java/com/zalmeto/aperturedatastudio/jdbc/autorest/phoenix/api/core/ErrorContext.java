package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core;

import com.ddtek.portal.api.LoggerAPI;

import java.util.logging.Level;
import java.util.logging.Logger;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverExceptions;

/**
 * A connection's log, written through java.util.logging under the given logger name.
 */
public class ErrorContext implements LoggerAPI
{
    private final Logger logger;

    public ErrorContext(String name)
    {
        this.logger = Logger.getLogger(name);
    }

    @Override
    public boolean isLoggable(Level level)
    {
        return logger.isLoggable(level);
    }

    @Override
    public void log(Level level, String message)
    {
        logger.log(level, message);
    }

    /**
     * The error of that code with its cause, logged here.
     */
    public PhoenixException create(Throwable cause, int code, Object[] args)
    {
        return DriverExceptions.create(this, cause, code, args);
    }
}
