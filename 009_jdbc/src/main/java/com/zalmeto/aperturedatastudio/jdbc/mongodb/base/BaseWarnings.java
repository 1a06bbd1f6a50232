package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLWarning;

/**
 * The warning chain of a connection, statement or result set; messages come from the driver's
 * message bundle.
 */
public class BaseWarnings {
    private final BaseExceptions exceptions;
    private SQLWarning first;

    public BaseWarnings(BaseExceptions exceptions) {
        this.exceptions = exceptions;
    }

    /** Adds the warning of message code with its arguments, the data source's state and code. */
    public void addWarning(int code, String[] args, String sqlState, int vendorCode) {
        add(new SQLWarning(exceptions.getMessages().getMessage(code, args, true), sqlState, vendorCode));
    }

    public synchronized void add(SQLWarning warning) {
        if (first == null) first = warning;
        else first.setNextWarning(warning);
    }

    /** Moves the warnings of other to the end of this chain. */
    public void addAll(BaseWarnings other) {
        SQLWarning w = other.get();
        if (w != null) add(w);
        other.clear();
    }

    public synchronized SQLWarning get() {
        return first;
    }

    public synchronized void clear() {
        first = null;
    }
}
