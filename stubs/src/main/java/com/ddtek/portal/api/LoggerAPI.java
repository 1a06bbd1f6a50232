/*
 * Stand-in for the host portal framework (com.ddtek.portal), which is outside code that cannot be had:
 * only the types and members the drivers call, written from those callers.
 */
package com.ddtek.portal.api;

import java.util.logging.Level;

/**
 * A driver's log. An implementation gives isLoggable and log; a message of several parts is built with
 * startLogMessage, addText and addLogPair, and written by log on the builder that startLogMessage returns.
 */
public interface LoggerAPI
{
    boolean isLoggable(Level level);

    void log(Level level, String message);

    default void log(Level level, String message, Throwable thrown)
    {
        log(level, thrown == null ? message : message + ": " + thrown);
    }

    default void log(Level level, String message, String detail)
    {
        log(level, detail == null ? message : message + ": " + detail);
    }

    default boolean isSevereLoggable()
    {
        return isLoggable(Level.SEVERE);
    }

    default boolean isWarningLoggable()
    {
        return isLoggable(Level.WARNING);
    }

    default boolean isInfoLoggable()
    {
        return isLoggable(Level.INFO);
    }

    default boolean isConfigLoggable()
    {
        return isLoggable(Level.CONFIG);
    }

    default boolean isFineLoggable()
    {
        return isLoggable(Level.FINE);
    }

    default boolean isFinerLoggable()
    {
        return isLoggable(Level.FINER);
    }

    default boolean isFinestLoggable()
    {
        return isLoggable(Level.FINEST);
    }

    default LoggerAPI startLogMessage()
    {
        return new Message(this);
    }

    default LoggerAPI startLogMessage(String text)
    {
        return startLogMessage().addText(text);
    }

    /** Adds to a message begun with startLogMessage; on the log itself the part is written at once. */
    default LoggerAPI addText(String text)
    {
        log(Level.INFO, text);
        return this;
    }

    default LoggerAPI addLogPair(String name, Object value)
    {
        return addText(name + "=" + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value));
    }

    default LoggerAPI addLogPair(String name, int value)
    {
        return addLogPair(name, (Object) value);
    }

    default LoggerAPI addLogPair(String name, long value)
    {
        return addLogPair(name, (Object) value);
    }

    default LoggerAPI addException(Throwable thrown, boolean withStack)
    {
        StringBuilder text = new StringBuilder(String.valueOf(thrown));
        if (withStack)
            for (StackTraceElement element : thrown.getStackTrace())
                text.append("\n\tat ").append(element);
        return addText(text.toString());
    }

    default LoggerAPI addSection(String name)
    {
        return addText("[" + name + "]");
    }

    default LoggerAPI endSection()
    {
        return addText("[end]");
    }

    /** A message of several parts, written to its log in one piece. */
    final class Message implements LoggerAPI
    {
        private final LoggerAPI log;
        private final StringBuilder text = new StringBuilder();

        Message(LoggerAPI log)
        {
            this.log = log;
        }

        @Override
        public boolean isLoggable(Level level)
        {
            return log.isLoggable(level);
        }

        @Override
        public LoggerAPI addText(String part)
        {
            if (text.length() > 0)
                text.append(' ');
            text.append(part);
            return this;
        }

        @Override
        public void log(Level level, String message)
        {
            addText(message);
            log.log(level, text.toString());
            text.setLength(0);
        }
    }
}
