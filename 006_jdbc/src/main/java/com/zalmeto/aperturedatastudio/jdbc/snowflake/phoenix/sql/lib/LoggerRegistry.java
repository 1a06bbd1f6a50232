package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import java.util.Collections;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * The java.util.logging loggers of the engine's databases (HSQLDB's FrameworkLogger).
 */
public final class LoggerRegistry {

    private LoggerRegistry() {
    }

    /** Closes and detaches the handlers of the loggers whose names start with the prefix. */
    public static void clearLoggers(String prefix) {
        LogManager manager = LogManager.getLogManager();
        for (String name : Collections.list(manager.getLoggerNames())) {
            if (!name.startsWith(prefix)) {
                continue;
            }
            Logger logger = manager.getLogger(name);
            if (logger == null) {
                continue;
            }
            for (Handler handler : logger.getHandlers()) {
                logger.removeHandler(handler);
                handler.close();
            }
        }
    }
}
