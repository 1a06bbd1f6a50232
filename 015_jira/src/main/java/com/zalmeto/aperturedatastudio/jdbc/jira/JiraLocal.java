package com.zalmeto.aperturedatastudio.jdbc.jira;

import com.zalmeto.aperturedatastudio.jdbc.jira.adapter.JiraFactory;
import com.zalmeto.aperturedatastudio.jdbc.jira.adapter.JiraConfigTemplate;
import com.zalmeto.aperturedatastudio.jdbc.jira.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.NativeDatabase;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ConnectionInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.DatabaseInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertyException;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The Jira JDBC driver, URL jdbc:zalmeto:jira:Option=value;Option=value... A connection first locates the
 * table definitions (jira.rest) through JiraConfig, whose checksum check stays in force.
 */
public class JiraLocal extends BaseDriver
{
    public static final String PREFIX = "jdbc:zalmeto:jira:";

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

    public JiraLocal()
    {
        super("Jira");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
        {
            return null;
        }
        try
        {
            PropertySet props = JiraConfigTemplate.instance.getTemplate().createOptions(null, parseOptions(url, info));
            JiraFactory factory = new JiraFactory();
            DatabaseInfo database = new DatabaseInfo();
            Request session = factory.createSession(new ConnectionInfo(), props, props, database);
            // Loading the metadata reads jira.rest through JiraConfig, whose checksum check stays in force.
            ((NativeDatabase) factory.createNativeMetaData(database, props)).initializeNativeMetaData(session);
        }
        catch (PropertyException e)
        {
            throw new SQLException(e.getMessage(), "08001", e);
        }
        catch (ApiException e)
        {
            throw new SQLException(e.getMessage(), "08001", e.getErrorCode(), e);
        }
        // The SQL engine that serves the loaded tables to JDBC is not built in this part.
        throw new SQLException("Jira tables loaded; the SQL engine layer is not built", "08001");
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
