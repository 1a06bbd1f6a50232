package com.zalmeto.aperturedatastudio.jdbc.s4hana;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ServiceDriver;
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
public class S4HanaDriver extends ServiceDriver {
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
    public String[] getSecretPropertyNames() {
        return new String[] {"Password"};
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
        List<String> statements = mainStatements(args, "s4hana.sql");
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
                runStatements(statement, statements);
            }
        } catch (SQLException e) {
            System.err.println("error " + e.getErrorCode() + " (" + e.getSQLState() + "): " + e.getMessage());
            throw e;
        }
    }
}
