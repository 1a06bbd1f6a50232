package com.zalmeto.aperturedatastudio.jdbc.db2;

import com.ddtek.portal.api.Caller;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config.PortalRequestRouter;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HexFormat;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Db2 driver: registered with DriverManager, it reads jdbc:zalmeto:db2://host:port;... URLs
 * and answers the portal's web requests through its PortalRequestRouter.
 */
public class DB2Driver extends BaseDriver
{
    static
    {
        register(new DB2Driver());
    }

    private PortalRequestRouter router;

    /**
     * Runs one portal request: GET of the path given, or POST of it with the body given second. With
     * a URL of this driver first, it runs the statement given second on a connection to it instead,
     * prepared with the parameters given after it.
     */
    public static void main(String[] args)
    {
        if (args.length > 1 && args[0].startsWith("jdbc:")) {
            runStatement(args);
            return;
        }
        DB2Driver driver = new DB2Driver();
        ResponseBuilder response = driver.getRouter().handleRequest(args.length > 0 ? args[0] : "/about",
                args.length > 1 ? args[1].getBytes(StandardCharsets.UTF_8) : null);
        if (response == null) {
            System.out.println("404 no handler for " + (args.length > 0 ? args[0] : "/about"));
            return;
        }
        System.out.println(response.getStatus() + " " + response.getMIME());
        System.out.println(new String((byte[]) response.getEntity(), StandardCharsets.UTF_8));
    }

    /**
     * Prints the rows (each value as getString, with the class of getObject when it is not a
     * String) or the update count of args[1] run with the parameters args[2..]: {d '...'},
     * {t '...'} and {ts '...'} are a Date, Time and Timestamp, X'hex' bytes, NULL null, any other
     * text a String; an error prints its SQLState, vendor code and message.
     */
    private static void runStatement(String[] args)
    {
        try (Connection c = DriverManager.getConnection(args[0]);
             PreparedStatement s = c.prepareStatement(args[1])) {
            for (int i = 2; i < args.length; i++) {
                Matcher escape = Pattern.compile("\\{(d|t|ts) '(.*)'}").matcher(args[i]);
                s.setObject(i - 1, escape.matches() ? (escape.group(1).equals("d") ? Date.valueOf(escape.group(2))
                        : escape.group(1).equals("t") ? Time.valueOf(escape.group(2)) : Timestamp.valueOf(escape.group(2)))
                    : args[i].matches("[xX]'\\p{XDigit}*'") ? HexFormat.of().parseHex(args[i], 2, args[i].length() - 1)
                    : args[i].equalsIgnoreCase("NULL") ? null : args[i]);
            }
            if (!s.execute()) {
                System.out.println(s.getUpdateCount() + " row(s)");
                return;
            }
            try (ResultSet rs = s.getResultSet()) {
                for (int n = rs.getMetaData().getColumnCount(); rs.next(); System.out.println()) {
                    for (int i = 1; i <= n; i++) {
                        Object value = rs.getObject(i);
                        System.out.print((i > 1 ? " | " : "") + rs.getString(i)
                            + (value == null || value instanceof String ? "" : " (" + value.getClass().getName() + ")"));
                    }
                }
            }
        } catch (SQLException e) {
            System.out.println(e.getSQLState() + " " + e.getErrorCode() + " " + e.getMessage());
        }
    }

    /** The portal router of this driver, built on first use. */
    public synchronized PortalRequestRouter getRouter()
    {
        if (router == null) {
            router = new PortalRequestRouter(this, Caller.JDBC);
        }
        return router;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        BaseConnectionProperties properties = parseURL(url, info);
        if (properties == null) {
            return null;
        }
        return openConnection(properties, new DB2LocalMessages());
    }

    @Override
    public String[] getThirdPartyComponents(Caller caller)
    {
        return new String[]{"gav://org.json:json:20231013"};
    }

    /** The UI lists the tables from Db2's catalog, as the database metadata does. */
    @Override
    public String getUITestConnectQuery()
    {
        return "SELECT RTRIM(TABSCHEMA) AS TABLE_SCHEM, TABNAME AS TABLE_NAME FROM SYSCAT.TABLES WHERE TYPE = 'T' ORDER BY 1, 2";
    }
}
