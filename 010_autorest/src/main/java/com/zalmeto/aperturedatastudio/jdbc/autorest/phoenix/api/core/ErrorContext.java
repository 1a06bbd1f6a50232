package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core;

import com.ddtek.portal.api.LoggerAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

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
}
