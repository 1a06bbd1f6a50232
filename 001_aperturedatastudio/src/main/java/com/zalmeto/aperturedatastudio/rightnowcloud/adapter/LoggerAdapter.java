package com.zalmeto.aperturedatastudio.rightnowcloud.adapter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lets a utility log through the driver's logger, which may be null.
 */
public class LoggerAdapter {

    private final Logger logger;

    public LoggerAdapter(Logger logger) {
        this.logger = logger;
    }

    public void log(Level level, String message) {
        if (logger != null && logger.isLoggable(level))
            logger.log(level, message);
    }
}
