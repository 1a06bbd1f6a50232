package com.zalmeto.aperturedatastudio.jdbc.s4hana;

import com.ddtek.portal.api.Caller;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.NoneAuthenticator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.AbstractPhoenixProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.PropertyConfig;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ODataDriver;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.engine.ODataDriverApi;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The S/4HANA driver: jdbc:zalmeto:s4hana:&lt;service root URL&gt;[;name=value]..., with the properties
 * ServiceList, ServiceRelativePath, User and Password. Its SQL runs in the SQL engine (part 009's
 * phoenix engine) over the OData services of the connection, read through the part's ODataDriver;
 * the OData requests answer the service's Basic challenge with User and Password themselves.
 */
public class S4HanaDriver extends PhoenixDriver {
    public static final String URL_PREFIX = "jdbc:zalmeto:s4hana:";
    private static final String BUNDLE = "com.zalmeto.aperturedatastudio.jdbc.s4hana.S4HanaLocal";

    static {
        registerDriver("S4Hana", new S4HanaDriver(), new ODataDriverApi("S4Hana", new ODataDriver("S4HANA") { }),
            new AbstractPhoenixProperties(BUNDLE) {
                @Override
                public Authenticator getAuthenticationModel(String name) {
                    return new NoneAuthenticator();
                }
            }, new PropertyConfig(BUNDLE) { }, null, null);
    }

    @Override
    public String[] getThirdPartyComponents(Caller caller) {
        return new String[0];
    }

    @Override
    public String getUITestConnectQuery() {
        return "SELECT t.TABLE_SCHEM,t.TABLE_NAME FROM INFORMATION_SCHEMA.SYSTEM_TABLES t WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') ORDER BY 1,2";
    }

    @Override
    public String[] getUIResources() {
        return new String[0];
    }

    @Override
    public String[] getSecretPropertyNames() {
        return new String[] {"Password"};
    }

    @Override
    public String[] getPathPropertyNames() {
        return new String[] {"SchemaMap"};
    }

    /**
     * Connects to the service root args[0] (or -Ds4hana.url, a service root or a whole URL; the
     * system properties ServiceList, ServiceRelativePath, User and Password are passed on), prints
     * the tables (entity sets) with their columns, then runs the SQL statements of args[1..] (or
     * -Ds4hana.sql, separated by ';') and prints what they return.
     */
    public static void main(String[] args) throws SQLException {
        String url = args.length > 0 ? args[0] : System.getProperty("s4hana.url");
        if (url == null) {
            System.err.println("usage: S4HanaDriver <service root URL or JDBC URL> [SQL ...] (or -Ds4hana.url=... -Ds4hana.sql=...)");
            return;
        }
        List<String> statements = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            statements.add(args[i]);
        }
        if (System.getProperty("s4hana.sql") != null) {
            for (String sql : System.getProperty("s4hana.sql").split(";(?=(?:[^']*'[^']*')*[^']*$)")) {
                if (!sql.isBlank()) {
                    statements.add(sql.trim());
                }
            }
        }
        Properties info = new Properties();
        for (String name : new String[] {"ServiceList", "ServiceRelativePath", "User", "Password"}) {
            if (System.getProperty(name) != null) {
                info.setProperty(name, System.getProperty(name));
            }
        }
        try (Connection connection = DriverManager.getConnection(url.startsWith("jdbc:") ? url : URL_PREFIX + url, info)) {
            DatabaseMetaData md = connection.getMetaData();
            try (ResultSet tables = md.getTables(null, null, "%", new String[] {"TABLE"})) {
                while (tables.next()) {
                    List<String> columns = new ArrayList<>();
                    try (ResultSet rs = md.getColumns(null, tables.getString("TABLE_SCHEM"), tables.getString("TABLE_NAME"), null)) {
                        while (rs.next()) {
                            columns.add(rs.getString("COLUMN_NAME") + " " + rs.getString("TYPE_NAME"));
                        }
                    }
                    System.out.println(tables.getString("TABLE_SCHEM") + "." + tables.getString("TABLE_NAME") + " " + columns);
                }
            }
            try (Statement statement = connection.createStatement()) {
                for (String sql : statements) {
                    System.out.println("> " + sql);
                    if (statement.execute(sql)) {
                        try (ResultSet rs = statement.getResultSet()) {
                            while (rs.next()) {
                                StringBuilder row = new StringBuilder();
                                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                                    row.append(c > 1 ? " | " : "").append(rs.getString(c));
                                }
                                System.out.println(row);
                            }
                        }
                    } else {
                        System.out.println(statement.getUpdateCount() + " row(s)");
                    }
                }
            }
        } catch (SQLException e) {
            System.err.println("error " + e.getErrorCode() + " (" + e.getSQLState() + "): " + e.getMessage());
            throw e;
        }
    }
}
