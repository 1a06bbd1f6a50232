package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

/**
 * The driver's connection. Only the members that QualifiedName and the clob classes use are here so far;
 * the other JDBC members come with the driver base layer.
 */
public class BaseConnection {

    /** The driver's side of the connection; null or in state 1 when it can no longer be used. */
    public ConnectionImpl impl;

    public String driverName;

    /** 1 when unquoted and quoted identifiers are normalised by the case rules below. */
    public int identifierCaseMode;

    /**
     * The case rules: [0] lower-case bare names, [1] lower-case quoted names, [2] upper-case bare
     * names, [3] upper-case quoted names.
     */
    private final boolean[] identifierCaseRules = new boolean[4];

    public boolean[] getIdentifierCaseRules() {
        return identifierCaseRules;
    }

    /** An error of the connection itself (SQL state class 08) leaves it unusable. */
    public boolean isFatalException(SQLException e) {
        String state = e.getSQLState();
        return state != null && state.startsWith("08");
    }

    /** Marks the connection unusable after a fatal error, so later calls fail with 6009. */
    public void markInvalid(SQLException cause) {
        if (impl != null) {
            impl.state = 1;
        }
    }
}
