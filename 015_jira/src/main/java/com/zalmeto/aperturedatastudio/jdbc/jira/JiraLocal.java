package com.zalmeto.aperturedatastudio.jdbc.jira;

import com.zalmeto.aperturedatastudio.jdbc.jira.adapter.JiraConfig;
import com.zalmeto.aperturedatastudio.jdbc.jira.adapter.JiraConfigTemplate;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertyException;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;

import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * The Jira JDBC driver, URL jdbc:jira:Option=value;Option=value... A connection first locates the
 * table definitions (jira.rest) through JiraConfig, whose checksum check stays in force.
 */
public class JiraLocal implements Driver
{
    public static final String PREFIX = "jdbc:jira:";

    static
    {
        try
        {
            DriverManager.registerDriver(new JiraLocal());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
        {
            return null;
        }
        Map<String, String> options = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (info != null)
        {
            info.forEach((k, v) -> options.put(k.toString(), v.toString()));
        }
        for (String pair : url.substring(PREFIX.length()).split(";"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                options.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        PropertySet props;
        URL config;
        try
        {
            props = JiraConfigTemplate.instance.getTemplate().createOptions(null, options);
            config = new JiraConfig().getConfigURL(null);
        }
        catch (PropertyException e)
        {
            throw new SQLException(e.getMessage(), "08001", e);
        }
        catch (ApiException e)
        {
            throw new SQLException(e.getMessage(), "08001", e.getErrorCode(), e);
        }
        // The session (JiraFactory -> JiraSession -> PxRestSession) rests on the framework's
        // request, metadata and SQL engine layers, which are not built in this part yet.
        throw new SQLException("Jira session layer not built; configuration " + config + ", server "
                + props.getString("ServerName"), "08001");
    }

    @Override
    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion()
    {
        return 1;
    }

    @Override
    public int getMinorVersion()
    {
        return 0;
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }

    /** Connects with the URL args[0] and prints the connection's catalog. */
    public static void main(String[] args) throws SQLException
    {
        try (Connection c = DriverManager.getConnection(args[0]))
        {
            System.out.println(c.getCatalog());
        }
    }
}
