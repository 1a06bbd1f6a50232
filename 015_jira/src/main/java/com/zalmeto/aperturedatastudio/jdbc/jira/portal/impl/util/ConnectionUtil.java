package com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.util;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * Opens and closes the connections that portal services use.
 */
public final class ConnectionUtil
{
    private ConnectionUtil()
    {
    }

    /**
     * Connects through the driver; with withAttributes the request attributes that have a value go
     * along as connection properties.
     */
    public static Connection connect(BaseDriver driver, String url, Map<String, String> attributes, boolean withAttributes)
            throws SQLException
    {
        Properties info = new Properties();
        if (withAttributes && attributes != null)
        {
            attributes.forEach((k, v) -> {
                if (v != null)
                {
                    info.setProperty(k, v);
                }
            });
        }
        Connection con = driver.connect(url, info);
        if (con == null)
        {
            throw new SQLException("The driver " + driver + " does not accept the URL " + url, "08001");
        }
        return con;
    }

    /** Closes the connection, if any; a failure to close is ignored. */
    public static void close(Connection con)
    {
        if (con != null)
        {
            try
            {
                con.close();
            }
            catch (SQLException e)
            {
                // the connection is given up either way
            }
        }
    }
}
