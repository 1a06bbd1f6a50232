package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

import com.ddtek.portal.api.LoggerAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds a log record from a message and name=value pairs, then writes it to a Logger at FINE.
 */
public class LogBuilder implements LoggerAPI
{
    private final Logger logger;
    private StringBuilder message;

    public LogBuilder(Logger logger)
    {
        this.logger = logger;
    }

    @Override
    public boolean isLoggable(Level level)
    {
        return logger.isLoggable(level);
    }

    @Override
    public boolean isFineLoggable()
    {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isFinestLoggable()
    {
        return isLoggable(Level.FINEST);
    }

    public boolean isFinerLoggable()
    {
        return isLoggable(Level.FINER);
    }

    @Override
    public boolean isConfigLoggable()
    {
        return logger.isLoggable(Level.CONFIG);
    }

    @Override
    public LogBuilder startLogMessage()
    {
        return startLogMessage("");
    }

    /** Writes out a pending message and starts a new one. */
    @Override
    public LogBuilder startLogMessage(String text)
    {
        flush();
        message = new StringBuilder(text);
        return this;
    }

    public LogBuilder addLogPair(String name, String value)
    {
        if (message == null)
        {
            message = new StringBuilder();
        }
        message.append(message.length() == 0 ? "" : "; ").append(name).append('=').append(value);
        return this;
    }

    public LogBuilder addLogPair(String name, int value) { return addLogPair(name, String.valueOf(value)); }

    public LogBuilder addLogPair(String name, long value) { return addLogPair(name, String.valueOf(value)); }

    public LogBuilder addLogPair(String name, boolean value) { return addLogPair(name, String.valueOf(value)); }

    /** Adds text to the message being built. */
    public LogBuilder addText(String text)
    {
        if (message == null)
        {
            message = new StringBuilder();
        }
        message.append(message.length() == 0 ? "" : " ").append(text);
        return this;
    }

    public boolean isInfoLoggable()
    {
        return isLoggable(Level.INFO);
    }

    public void log(Level level, String text, Throwable error) { logger.log(level, text, error); }

    @Override
    public void log(Level level, String text)
    {
        logger.log(level, text);
    }

    private void flush()
    {
        if (message != null && message.length() > 0)
        {
            logger.fine(message.toString());
        }
        message = null;
    }
}
