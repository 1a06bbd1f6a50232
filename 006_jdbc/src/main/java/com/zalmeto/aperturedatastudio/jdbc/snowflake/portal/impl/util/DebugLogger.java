package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util;

import java.util.logging.Logger;

/**
 * The message builder of the configuration portal and its debug recording, published at once on
 * the calling thread.
 */
public class DebugLogger extends LogMessageBuilder {

    public DebugLogger(Logger logger) {
        super(logger);
    }
}
