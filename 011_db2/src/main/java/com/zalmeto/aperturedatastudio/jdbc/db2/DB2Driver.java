package com.zalmeto.aperturedatastudio.jdbc.db2;

import com.ddtek.portal.api.Caller;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config.PortalRequestRouter;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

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

    /** Runs one portal request: GET of the path given, or POST of it with the body given second. */
    public static void main(String[] args)
    {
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

    /** The UI lists the user tables from the catalog of the Apache Derby network server, this part's host. */
    @Override
    public String getUITestConnectQuery()
    {
        return "SELECT s.SCHEMANAME AS TABLE_SCHEM, t.TABLENAME AS TABLE_NAME FROM SYS.SYSTABLES t"
            + " JOIN SYS.SYSSCHEMAS s ON t.SCHEMAID = s.SCHEMAID WHERE t.TABLETYPE = 'T' ORDER BY 1, 2";
    }
}
