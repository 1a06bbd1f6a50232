package com.zalmeto.aperturedatastudio.jdbc.rightnowbase;

/**
 * The product facts a connection's DatabaseMetaData reports.
 */
public class BaseDatabaseMetaData {

    protected String productName;
    protected String productVersion;
    protected int majorVersion;
    protected int minorVersion;

    public String getDatabaseProductName() {
        return productName;
    }

    public String getDatabaseProductVersion() {
        return productVersion;
    }

    public int getDatabaseMajorVersion() {
        return majorVersion;
    }

    public int getDatabaseMinorVersion() {
        return minorVersion;
    }
}
