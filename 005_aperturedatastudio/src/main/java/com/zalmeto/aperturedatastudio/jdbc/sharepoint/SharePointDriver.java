package com.zalmeto.aperturedatastudio.jdbc.sharepoint;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ServiceDriver;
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
public class SharePointDriver extends ServiceDriver {
    public static final String URL_PREFIX = "jdbc:zalmeto:sharepoint:";

    static {
        registerDriver("SharePoint", new SharePointDriver(), new ODataDriverApi(new SharePointFactory(), SharePointConfigTemplate.INSTANCE),
            SharePointSessionTemplate.sessionTemplate, SharePointSessionTemplate.configTemplate, null, null);
    }

    @Override
    public String[] getSecretPropertyNames() {
        return new String[] {"AccessToken", "ClientSecret", "Password", "RefreshToken"};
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
        List<String> statements = mainStatements(args, "sharepoint.sql");
        try (Connection connection = DriverManager.getConnection(url.startsWith("jdbc:") ? url : URL_PREFIX + url)) {
            DatabaseMetaData md = connection.getMetaData();
            try (ResultSet tables = md.getTables(null, null, "%", new String[] {"TABLE"})) {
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
                runStatements(statement, statements);
            }
        }
    }
}
