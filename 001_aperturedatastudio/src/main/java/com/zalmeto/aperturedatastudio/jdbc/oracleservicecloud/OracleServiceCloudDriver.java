package com.zalmeto.aperturedatastudio.jdbc.oracleservicecloud;

import com.zalmeto.aperturedatastudio.jdbc.rightnowbase.ConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.rightnowcloud.CloudDriver;

/**
 * JDBC driver for Oracle Service Cloud.  The static initializer registers
 * an instance of this class.
 */

public class OracleServiceCloudDriver extends CloudDriver {

    private static String footprint =
            "$Revision$";

    static {
        // This runs once when the class is initialized, so loading the class is enough to register
        // the driver.
        register(new OracleServiceCloudDriver());
    }

    /**
     * Command line entry point; errors are printed to standard error.
     */
    public static void main(String argv[]) {
        try {
            showDriverInfo(new OracleServiceCloudDriver());
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Returns the database name, or the user name made into a Java identifier
     * when no database name is given.
     */
    @Override
    protected String getDefaultCatalog(ConnectionProperties props) {

        String dbname = props.getOption("DATABASENAME");

        String schemaname = props.getProperty("user");

        // If the user property is not specified, fall back to the user
        // characters held by the properties object.

        if (schemaname == null) {
            char[] userchars = props.getUserChars();
            if (userchars != null)
                schemaname = new String(userchars);
            // Drop the reference to the user characters.
            userchars = null;
        }
        // The catalog falls back to "none" only when neither the user property nor the user
        // characters are set.
        if (schemaname == null) {
            schemaname = "none";
        } else {
            // Example: "my-user 1" becomes "myuser1"; a non-empty database name still takes
            // precedence below.
            schemaname = OracleServiceCloudImplConnection.toJavaIdentifier(schemaname);
        }

        return OracleServiceCloudImplConnection.firstNonEmpty(dbname, schemaname);
    }
}
