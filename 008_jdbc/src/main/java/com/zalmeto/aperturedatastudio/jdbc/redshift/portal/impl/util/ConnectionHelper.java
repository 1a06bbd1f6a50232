package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util;

import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

public final class ConnectionHelper
{
    private ConnectionHelper() {}

    /**
     * Opens a connection through the driver. The "user" and "password" request parameters are
     * passed as properties; with readOnly the connection is marked read only.
     */
    public static Connection connect(BaseDriver driver, String url, Map<String, String> params, boolean readOnly)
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
}
