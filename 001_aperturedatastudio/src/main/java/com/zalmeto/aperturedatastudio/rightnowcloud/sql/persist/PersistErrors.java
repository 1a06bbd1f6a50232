package com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports failures of the files that hold a database's metadata.
 */
public class PersistErrors {

    private static final Logger logger = Logger.getLogger(PersistErrors.class.getPackage().getName());

    /** Logs a failed operation on a stream that the caller goes on without. */
    public static void logIoError(String operation, IOException e) {
        logger.log(Level.WARNING, operation + ": " + e.getMessage(), e);
    }
}
