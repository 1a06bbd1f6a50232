package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.core.LogBuilder;

import java.util.logging.Level;
import java.util.logging.Logger;

/** A log builder that can also log the exception a message is about. */
public class TraceLogger extends LogBuilder {
    public TraceLogger(Logger logger) {
        super(logger);
    }

    public void log(Level level, String source, Throwable thrown) {
        logger.logp(level, source, null, message.toString(), thrown);
        message.setLength(0);
    }
}
