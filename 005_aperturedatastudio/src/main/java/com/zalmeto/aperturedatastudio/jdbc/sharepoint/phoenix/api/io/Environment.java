package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io;

import java.util.logging.Logger;

/** What a session runs in: the logger of the driver. */
public class Environment {
    private final Logger logger;

    public Environment(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }
}
