package com.zalmeto.aperturedatastudio.jdbc.sharepoint;

import com.ddtek.portal.api.Caller;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixDriver;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.adapter.SharePointConfigTemplate;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.adapter.SharePointFactory;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.adapter.SharePointSessionTemplate;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.engine.ODataDriverApi;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The SharePoint driver: jdbc:zalmeto:sharepoint:[service root][;name=value]... (or the ServiceURL
 * property; the properties are those of SharePointDataSource). Its SQL runs in the SQL engine
 * (part 009's phoenix engine) over the OData services of the connection.
 */
public class SharePointDriver extends PhoenixDriver {
    public static final String URL_PREFIX = "jdbc:zalmeto:sharepoint:";

    static {
        registerDriver("SharePoint", new SharePointDriver(), new ODataDriverApi(new SharePointFactory(), SharePointConfigTemplate.INSTANCE),
            SharePointSessionTemplate.sessionTemplate, SharePointSessionTemplate.configTemplate, null, null);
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
        return new String[] {"AccessToken", "ClientSecret", "Password", "RefreshToken"};
    }

    @Override
    public String[] getPathPropertyNames() {
        return new String[] {"SchemaMap"};
    }

    /**
     * Connects to the service root args[0] (or -Dsharepoint.url, a service root or a whole URL),
     * prints the tables with their columns and the relations between them, then runs the SQL
     * statements of args[1..] (or -Dsharepoint.sql, separated by ';') and prints what they return.
     */
    public static void main(String[] args) throws SQLException {
        String url = args.length > 0 ? args[0] : System.getProperty("sharepoint.url");
        if (url == null) {
            System.err.println("usage: SharePointDriver <service root URL or JDBC URL> [SQL ...] (or -Dsharepoint.url=... -Dsharepoint.sql=...)");
            return;
        }
        List<String> statements = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            statements.add(args[i]);
        }
        if (System.getProperty("sharepoint.sql") != null) {
            for (String sql : System.getProperty("sharepoint.sql").split(";(?=(?:[^']*'[^']*')*[^']*$)")) {
                if (!sql.isBlank()) {
                    statements.add(sql.trim());
                }
            }
        }
        try (Connection connection = DriverManager.getConnection(url.startsWith("jdbc:") ? url : URL_PREFIX + url)) {
            DatabaseMetaData md = connection.getMetaData();
            try (ResultSet tables = md.getTables(null, connection.getSchema(), "%", null)) {
                while (tables.next()) {
                    String table = tables.getString("TABLE_NAME");
                    List<String> columns = new ArrayList<>();
                    try (ResultSet rs = md.getColumns(null, tables.getString("TABLE_SCHEM"), table, null)) {
                        while (rs.next()) {
                            columns.add(rs.getString("COLUMN_NAME"));
                        }
                    }
                    System.out.println(table + " " + columns);
                    try (ResultSet keys = md.getImportedKeys(null, tables.getString("TABLE_SCHEM"), table)) {
                        while (keys.next()) {
                            System.out.println(table + " -> " + keys.getString("PKTABLE_NAME") + " (" + keys.getString("FKCOLUMN_NAME") + ")");
                        }
                    }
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
        }
    }
}
