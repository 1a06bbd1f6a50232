package com.zalmeto.aperturedatastudio.rightnowutil;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logs to a logger that may be null, building the record only when its level is enabled.
 */
public class LogUtil {

    public static void log(Level level, Logger logger, String message) {
        log(level, logger, null, message, null, null);
    }

    public static void log(Level level, Logger logger, String source, String message) {
        log(level, logger, source, message, null, null);
    }

    public static void log(Level level, Logger logger, String source, String message, Object[] params) {
        log(level, logger, source, message, params, null);
    }

    public static void log(Level level, Logger logger, String source, String message, Throwable thrown) {
        log(level, logger, source, message, null, thrown);
    }

    public static void log(Logger logger, Level level, String message, Throwable thrown) {
        log(level, logger, null, message, null, thrown);
    }

    private static void log(Level level, Logger logger, String source, String message, Object[] params, Throwable thrown) {
        if (logger == null || !logger.isLoggable(level))
            return;
        LogRecord record = new LogRecord(level, message);
        record.setLoggerName(logger.getName());
        record.setSourceClassName(source);
        record.setParameters(params);
        record.setThrown(thrown);
        logger.log(record);
    }
}
