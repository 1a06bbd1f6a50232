package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.logging.Logger;

/**
 * A database of the embedded SQL engine.
 */
public class CloudDatabase {

    /** The logger of the database's storage. */
    public final Logger logger;

    public CloudDatabase(Logger logger) {
        this.logger = logger;
    }
}
