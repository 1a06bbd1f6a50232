package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util;

import com.ddtek.portal.api.LoggerAPI;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds one log message at a time over a Logger: startLogMessage clears the buffer, the add
 * methods append to it, and log publishes it and clears it again. Pairs are written as
 * " name=value", sections as " name[...]".
 */
public class LogMessageBuilder implements LoggerAPI {

    protected final Logger logger;
    protected final StringBuilder messageBuffer = new StringBuilder();

    public LogMessageBuilder(Logger logger) {
        this.logger = logger;
    }

    public boolean isLoggable(Level level) {
        return logger.isLoggable(level);
    }

    public boolean isSevereLoggable() {
        return logger.isLoggable(Level.SEVERE);
    }

    public boolean isWarningLoggable() {
        return logger.isLoggable(Level.WARNING);
    }

    public boolean isInfoLoggable() {
        return logger.isLoggable(Level.INFO);
    }

    public boolean isConfigLoggable() {
        return logger.isLoggable(Level.CONFIG);
    }

    public boolean isFineLoggable() {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isFinerLoggable() {
        return logger.isLoggable(Level.FINER);
    }

    public boolean isFinestLoggable() {
        return logger.isLoggable(Level.FINEST);
    }

    public LogMessageBuilder startLogMessage() {
        messageBuffer.setLength(0);
        return this;
    }

    public LogMessageBuilder startLogMessage(Object text) {
        messageBuffer.setLength(0);
        messageBuffer.append(text);
        return this;
    }

    /** Starts a message on the outcome of work begun at startMillis: "success" or "failure" and the milliseconds taken. */
    public LogMessageBuilder startLogMessage(boolean success, long startMillis) {
        messageBuffer.setLength(0);
        messageBuffer.append(success ? "success" : "failure").append(" ms=").append(System.currentTimeMillis() - startMillis);
        return this;
    }

    @Override
    public LogMessageBuilder startLogMessage(String text) {
        return startLogMessage((Object) text);
    }

    public LogMessageBuilder addLogPair(String name, Object value) {
        messageBuffer.append(' ').append(name).append('=').append(value);
        return this;
    }

    @Override
    public LogMessageBuilder addLogPair(String name, int value) {
        return addLogPair(name, (Object) value);
    }

    @Override
    public LogMessageBuilder addLogPair(String name, long value) {
        return addLogPair(name, (Object) value);
    }

    /** Opens a section " name[", closed by endSection. */
    public LogMessageBuilder addSection(String name) {
        messageBuffer.append(' ').append(name).append('[');
        return this;
    }

    public LogMessageBuilder endSection() {
        messageBuffer.append(']');
        return this;
    }

    @Override
    public LogMessageBuilder addText(String text) {
        return addText(new Object[] { text });
    }

    public LogMessageBuilder addText(Object... parts) {
        for (Object part : parts) {
            messageBuffer.append(part);
        }
        return this;
    }

    /** Appends the exception, with its stack trace when withStack is set. */
    public LogMessageBuilder addException(Throwable e, boolean withStack) {
        messageBuffer.append(' ');
        if (withStack) {
            StringWriter w = new StringWriter();
            e.printStackTrace(new PrintWriter(w));
            messageBuffer.append(w);
        } else {
            messageBuffer.append(e);
        }
        return this;
    }

    /** Publishes the message built so far, with source as the method name, and clears it. */
    public void log(Level level, String source) {
        logger.logp(level, logger.getName(), source, messageBuffer.toString());
        messageBuffer.setLength(0);
    }

    public void log(Level level, String source, Throwable thr) {
        logger.logp(level, logger.getName(), source, messageBuffer.toString(), thr);
        messageBuffer.setLength(0);
    }

    @Override
    public void log(Level level, String source, String msg) {
        log(level, source, (CharSequence) msg);
    }

    /** Publishes msg and leaves the buffer as it is. */
    @Deprecated
    public void log(Level level, String source, CharSequence msg) {
        logger.logp(level, logger.getName(), source, msg.toString());
    }
}
