package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

public final class ConnectionFactory
{
    private ConnectionFactory() {}

    /**
     * Opens a connection through the driver. The "user" and "password" request parameters are
     * passed as properties; with readOnly the connection is marked read only.
     */
    public static Connection openConnection(BaseDriver driver, String url, Map<String, String> params, boolean readOnly)
            throws SQLException
    {
        Properties info = new Properties();
        for (String name : new String[] { "user", "password" }) {
            if (params.get(name) != null) info.setProperty(name, params.get(name));
        }
        Connection connection = driver.connect(url, info);
        if (connection == null) throw new SQLException("The URL is not accepted by this driver: " + url, "08001");
        if (readOnly) connection.setReadOnly(true);
        return connection;
    }

    /** Whether the given column exists, as the driver's metadata reports it. */
    public static boolean hasColumn(Connection connection, String schema, String table, String column)
            throws SQLException
    {
        try (ResultSet rs = connection.getMetaData().getColumns(null, schema, table, column)) {
            return rs.next();
        }
    }

    /** Closes the connection; a failure to close is dropped, the connection being of no further use. */
    public static void closeConnection(Connection connection)
    {
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) {
            // nothing more can be done with it
        }
    }
}
