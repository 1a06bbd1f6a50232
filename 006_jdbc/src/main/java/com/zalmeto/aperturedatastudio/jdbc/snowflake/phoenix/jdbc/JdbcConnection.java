package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

/**
 * The phoenix side of a JDBC connection as its DatabaseMetaData sees it: the user it signed on as
 * and the database version the session reported.
 */
public abstract class JdbcConnection extends ClientConnection {

    /** The user name of the connection (User property), null when none was given. */
    public String getUserName() {
        return properties.getProperty("USER");
    }

    /** The version the data source reported when the session opened. */
    public String getDatabaseVersion() {
        return session == null ? null : session.getDatabaseVersion();
    }
}
