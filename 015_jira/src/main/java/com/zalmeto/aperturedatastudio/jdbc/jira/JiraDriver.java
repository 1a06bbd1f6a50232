package com.zalmeto.aperturedatastudio.jdbc.jira;

import com.zalmeto.aperturedatastudio.jdbc.jira.adapter.JiraConfigTemplate;
import com.zalmeto.aperturedatastudio.jdbc.jira.adapter.JiraFactory;
import com.zalmeto.aperturedatastudio.jdbc.jira.adapter.JiraSessionTemplate;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.engine.RestDriverApi;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ServiceDriver;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The Jira JDBC driver, URL jdbc:zalmeto:jira:Option=value;Option=value... Its SQL runs in the SQL
 * engine (part 009's phoenix engine) over the tables of the Jira configuration (jira.rest), which
 * a connection first locates through JiraConfig, whose checksum check stays in force.
 */
public class JiraDriver extends ServiceDriver
{
    public static final String PREFIX = "jdbc:zalmeto:jira:";

    static
    {
        registerDriver("Jira", new JiraDriver(), new RestDriverApi(new JiraFactory(), JiraConfigTemplate.instance),
                JiraSessionTemplate.sessionTemplate, JiraSessionTemplate.configTemplate, null, null);
    }

    @Override
    public String[] getSecretPropertyNames()
    {
        return new String[] { "Password", "ClientSecret", "AccessToken", "SecurityToken" };
    }

    /**
     * Connects with the URL args[0] (or -Djira.url), prints the tables with their columns, then runs
     * the SQL statements of args[1..] (or -Djira.sql, separated by ';') and prints their rows or
     * counts.
     */
    public static void main(String[] args) throws SQLException
    {
        String url = args.length > 0 ? args[0] : System.getProperty("jira.url");
        String sql = args.length > 1 ? String.join(";", java.util.Arrays.copyOfRange(args, 1, args.length)) : System.getProperty("jira.sql", "");
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement())
        {
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet tables = md.getTables(null, null, "%", new String[] { "TABLE" }))
            {
                while (tables.next())
                {
                    StringBuilder columns = new StringBuilder(tables.getString("TABLE_NAME"));
                    try (ResultSet rs = md.getColumns(null, tables.getString("TABLE_SCHEM"), tables.getString("TABLE_NAME"), null))
                    {
                        while (rs.next())
                            columns.append(' ').append(rs.getString("COLUMN_NAME"));
                    }
                    System.out.println(columns);
                }
            }
            runStatements(s, splitStatements(sql));
        }
    }
}
