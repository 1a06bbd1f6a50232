package com.zalmeto.aperturedatastudio.jdbc.informix.base;

/**
 * What the login tells of the session: the server's product and version, the user and the database.
 */
public class SessionInfo {
    public String databaseProductName;
    public String databaseProductVersion;
    public String userName;
    public String databaseName;
}
