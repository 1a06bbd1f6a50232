package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util;

import com.ddtek.portal.api.LoggerAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Presents a java.util.logging logger as the portal's LoggerAPI.
 */
public class LoggerAdapter implements LoggerAPI
{
    private final Logger logger;

    public LoggerAdapter(Logger logger)
    {
        this.logger = logger;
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

    @Override
    public void log(Level level, String message, Throwable thrown)
    {
        logger.log(level, message, thrown);
    }
}
