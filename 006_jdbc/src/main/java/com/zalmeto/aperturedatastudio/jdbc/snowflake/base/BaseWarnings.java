package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.SQLWarning;

/**
 * The warnings of a statement or connection, in the order they came.
 */
public class BaseWarnings {

    private final BaseExceptions exceptions;
    private SQLWarning first;

    public BaseWarnings(BaseExceptions exceptions) {
        this.exceptions = exceptions;
    }

    /** Adds the driver warning of the message number with its arguments, SQLState and vendor code. */
    public void addWarning(int code, String[] args, String sqlState, int vendorCode) {
        add(new SQLWarning(exceptions.getMessages().getMessage(code, args, true), sqlState, vendorCode));
    }

    public void add(SQLWarning warning) {
        if (first == null) {
            first = warning;
        } else {
            first.setNextWarning(warning);
        }
    }

    public SQLWarning get() {
        return first;
    }

    public void clear() {
        first = null;
    }
}
