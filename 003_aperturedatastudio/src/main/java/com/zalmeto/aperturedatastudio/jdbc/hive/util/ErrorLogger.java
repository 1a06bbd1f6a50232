package com.zalmeto.aperturedatastudio.jdbc.hive.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Records a failure that its caller cannot report (for example inside an InputStream read). */
public final class ErrorLogger {
    private static final Logger LOGGER = Logger.getLogger("com.zalmeto.aperturedatastudio.jdbc.hive");

    private ErrorLogger() {
    }

    public static void log(Throwable t) {
        LOGGER.log(Level.WARNING, t.getMessage(), t);
    }
}
