package com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util;

import com.zalmeto.aperturedatastudio.jdbc.oracle.base.BaseDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * Opening and closing the UI's connections.
 */
public final class ConnectionUtil {
    private ConnectionUtil() {
    }

    /**
     * Opens url with the request's user and password. The driver takes its own URLs; any other
     * goes to DriverManager. With readOnly the connection is made read-only.
     */
    public static Connection openConnection(BaseDriver driver, String url, Map<String, String> parms, boolean readOnly)
            throws SQLException {
        Properties info = new Properties();
        for (String key : new String[] { "user", "password" })
            if (parms.get(key) != null)
                info.setProperty(key, parms.get(key));
        Connection c = driver.acceptsURL(url) ? driver.connect(url, info) : DriverManager.getConnection(url, info);
        if (readOnly)
            c.setReadOnly(true);
        return c;
    }

    /** True when the table has the column. */
    public static boolean hasColumn(Connection conn, String schema, String table, String column) throws SQLException {
        try (ResultSet rs = conn.getMetaData().getColumns(null, schema, table, column)) {
            return rs.next();
        }
    }

    /** Closes conn, ignoring a failure to close. */
    public static void close(Connection conn) {
        try {
            conn.close();
        } catch (SQLException e) {
            // nothing more can be done with it
        }
    }
}
