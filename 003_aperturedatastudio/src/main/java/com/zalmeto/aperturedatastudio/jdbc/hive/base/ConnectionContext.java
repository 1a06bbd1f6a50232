package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.sql.SQLWarning;

/** The warnings a connection collects for getWarnings(), by driver message number. */
public class ConnectionContext {
    private final BaseExceptions exceptions;
    private SQLWarning warnings;

    public ConnectionContext(BaseExceptions exceptions) {
        this.exceptions = exceptions;
    }

    public void addWarning(int id) {
        SQLWarning w = new SQLWarning(exceptions.getMessage(id, null), "01000", id);
        if (warnings == null) warnings = w;
        else warnings.setNextWarning(w);
    }

    public SQLWarning getWarnings() {
        return warnings;
    }

    public void clearWarnings() {
        warnings = null;
    }
}
