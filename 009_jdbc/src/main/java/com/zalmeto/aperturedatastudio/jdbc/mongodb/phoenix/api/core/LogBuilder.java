package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.ddtek.portal.api.LoggerAPI;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds one log record from parts (text, name=value pairs, nested sections) and writes it to a
 * java.util.logging Logger with the calling method's name. It is the driver's LoggerAPI: log(level,
 * name) writes the record built since startLogMessage.
 */
public class LogBuilder implements LoggerAPI {
    public static final Logger LOGGER = Logger.getLogger("datadirect.cloud.sql");

    private final Logger logger;
    private final StringBuilder message = new StringBuilder();
    private int depth;

    public LogBuilder(Logger logger) {
        this.logger = logger == null ? LOGGER : logger;
    }

    public boolean isLoggable(Level level) { return logger.isLoggable(level); }
    public boolean isSevereLoggable() { return logger.isLoggable(Level.SEVERE); }
    public boolean isWarningLoggable() { return logger.isLoggable(Level.WARNING); }
    public boolean isConfigLoggable() { return logger.isLoggable(Level.CONFIG); }
    public boolean isFineLoggable() { return logger.isLoggable(Level.FINE); }
    public boolean isFinerLoggable() { return logger.isLoggable(Level.FINER); }
    public boolean isFinestLoggable() { return logger.isLoggable(Level.FINEST); }

    /** Starts a new record, dropping any parts not yet logged. */
    public LogBuilder startLogMessage() {
        message.setLength(0);
        depth = 0;
        return this;
    }

    public LogBuilder startLogMessage(String text) {
        return startLogMessage().addText(text);
    }

    /** Starts a record that tells how long an operation ran since startTime (ms), and whether it completed. */
    public LogBuilder startLogMessage(boolean completed, long startTime) {
        return startLogMessage().addText(completed ? "completed" : "failed")
                .addLogPair("elapsedMs", System.currentTimeMillis() - startTime);
    }

    public LogBuilder addText(String text) {
        message.append(text);
        return this;
    }

    public LogBuilder addText(String prefix, String text, String suffix) {
        message.append(prefix).append(text).append(suffix);
        return this;
    }

    public LogBuilder addText(char c) {
        message.append(c);
        return this;
    }

    public LogBuilder addText(int value) {
        message.append(value);
        return this;
    }

    public LogBuilder addLogPair(String name, Object value) {
        if (message.length() > 0 && message.charAt(message.length() - 1) != '{') message.append(' ');
        message.append(name).append('=').append(value);
        return this;
    }

    @Override
    public LogBuilder addLogPair(String name, int value) {
        return addLogPair(name, (Object) value);
    }

    @Override
    public LogBuilder addLogPair(String name, long value) {
        return addLogPair(name, (Object) value);
    }

    public LogBuilder addSection(String name) {
        if (message.length() > 0) message.append(' ');
        message.append(name).append(" {");
        depth++;
        return this;
    }

    public LogBuilder endSection() {
        if (depth > 0) {
            message.append(" }");
            depth--;
        }
        return this;
    }

    /** Adds the exception's message, and its stack trace when withStack. */
    public LogBuilder addException(Throwable e, boolean withStack) {
        addLogPair("exception", e.toString());
        if (withStack) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            message.append(System.lineSeparator()).append(trace);
        }
        return this;
    }

    /** Writes the record built so far, closing open sections, then starts afresh. */
    public void log(Level level, String sourceMethod) {
        log(level, sourceMethod, (Throwable) null);
    }

    public void log(Level level, String sourceMethod, String text) {
        addText(message.length() > 0 ? " " + text : text).log(level, sourceMethod);
    }

    public void log(Level level, String sourceMethod, Throwable thrown) {
        while (depth > 0) endSection();
        if (logger.isLoggable(level)) {
            logger.logp(level, logger.getName(), sourceMethod, message.toString(), thrown);
        }
        startLogMessage();
    }

    @Override
    public String toString() {
        return message.toString();
    }
}
