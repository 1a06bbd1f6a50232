package com.zalmeto.aperturedatastudio.cassandrautil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogHelper {
    /**
     * Logs the message under the logger's own name as source class, if the level is enabled.
     */
    public static void log(Level level, Logger logger, String method, String message) {
        if (logger.isLoggable(level))
            logger.logp(level, logger.getName(), method, message);
    }
}
