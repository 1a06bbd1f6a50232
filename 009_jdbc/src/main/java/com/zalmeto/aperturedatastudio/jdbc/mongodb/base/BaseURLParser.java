package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

public interface BaseURLParser {
    public static final String revision = "$Revision$";

    /**
     * Implementations fill props from url; the boolean reports whether the url was accepted.
     */
    boolean parse(String driverCode, String url, BaseConnectionProperties props) throws SQLException;
}
