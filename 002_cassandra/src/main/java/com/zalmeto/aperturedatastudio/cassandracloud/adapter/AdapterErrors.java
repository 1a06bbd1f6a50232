package com.zalmeto.aperturedatastudio.cassandracloud.adapter;

import com.zalmeto.aperturedatastudio.cassandracloud.sql.AdapterException;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates and logs an adapter's exceptions.
 */
public class AdapterErrors {
    protected final Logger logger;

    public AdapterErrors(Logger logger) {
        this.logger = logger;
    }

    public SqlException createException(String message) {
        if (logger.isLoggable(Level.CONFIG))
            logger.logp(Level.CONFIG, logger.getName(), "AdapterErrors.createException", message);
        return new SqlException(null, message, "HY000", 0);
    }

    public AdapterException invalidValue(String property) {
        return new AdapterException(null, "Invalid value for the '" + property + "' connect option.", "HY000", 0);
    }

    public AdapterException outOfRange(String property, int min, int max) {
        return new AdapterException(null, "The '" + property + "' connect option must be between "
                + min + " and " + max + ".", "HY000", 0);
    }
}
