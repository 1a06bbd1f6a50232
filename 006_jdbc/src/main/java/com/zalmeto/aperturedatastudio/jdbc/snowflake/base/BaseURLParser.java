package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.SQLException;

/** Reads a connection URL into properties. (As part 009's.) */
public interface BaseURLParser {
    /** Fills props from url; returns whether the url was accepted. */
    boolean parseInto(String driverCode, String url, BaseConnectionProperties props) throws SQLException;
}
