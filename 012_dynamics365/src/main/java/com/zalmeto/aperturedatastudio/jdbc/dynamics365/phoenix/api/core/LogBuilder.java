package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Builds one log message of key=value pairs at a time and writes it to a logger. */
public class LogBuilder {
    protected final Logger logger;
    protected final StringBuilder message = new StringBuilder();

    public LogBuilder(Logger logger) {
        this.logger = logger;
    }

    public boolean isLoggable(Level level) {
        return logger.isLoggable(level);
    }

    public boolean isConfigLoggable() {
        return logger.isLoggable(Level.CONFIG);
    }

    public LogBuilder startLogMessage(String text) {
        message.setLength(0);
        message.append(text);
        return this;
    }

    public LogBuilder addLogPair(String key, Object value) {
        message.append(' ').append(key).append('=').append(value);
        return this;
    }

    /** Writes the message built so far, naming its source, and starts afresh. */
    public void log(Level level, String source) {
        logger.logp(level, source, null, message.toString());
        message.setLength(0);
    }

    public void log(Level level, String source, Throwable thrown) {
        logger.logp(level, source, null, message.toString(), thrown);
        message.setLength(0);
    }
}
