package com.zalmeto.aperturedatastudio.jdbc.autorest;

import com.zalmeto.aperturedatastudio.jdbc.autorest.adapter.AutoRESTConfigTemplate;
import com.zalmeto.aperturedatastudio.jdbc.autorest.adapter.AutoRESTFactory;
import com.zalmeto.aperturedatastudio.jdbc.autorest.adapter.AutoRESTFunctions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.adapter.AutoRESTSession;
import com.zalmeto.aperturedatastudio.jdbc.autorest.adapter.AutoRESTTables;
import com.zalmeto.aperturedatastudio.jdbc.autorest.adapter.OSCKA;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.io.IoSettings;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.sql.SessionRegistry;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.PropertyException;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.RestDatabase;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * The AutoREST JDBC driver, URL jdbc:zalmeto:autorest:Option=value;Option=value... The options (and the
 * given properties) are checked by AutoRESTConfigTemplate, an AutoRESTSession is opened on them by
 * AutoRESTFactory and bound to the connecting thread, and the SQL engine gets the driver's
 * procedures and domains, and the REST tables AutoRESTMetaData loads, with their rows.
 */
public class AutoRESTLocal implements Driver
{
    public static final String PREFIX = "jdbc:zalmeto:autorest:";

    private static final AtomicInteger DATABASES = new AtomicInteger();

    static
    {
        try
        {
            DriverManager.registerDriver(new AutoRESTLocal());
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
        Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (info != null)
        {
            info.forEach((k, v) -> values.put(k.toString(), v));
        }
        for (String pair : url.substring(PREFIX.length()).split(";"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        ConnectionOptions options;
        try
        {
            options = AutoRESTConfigTemplate.INSTANCE.getTemplate().createOptions(null, values);
        }
        catch (PropertyException e)
        {
            throw new SQLException(e.getMessage(), e);
        }
        AutoRESTFactory factory = new AutoRESTFactory();
        MetaSource source = new MetaSource(false);
        AutoRESTSession session = (AutoRESTSession) factory.createSession(new IoSettings(0, 0), options, options, source);
        if ("OSCKA".equalsIgnoreCase(options.getString("AuthenticationMethod")))
        {
            session.setAuthenticationModel(new OSCKA());
        }
        Connection engine = new org.hsqldb.jdbc.JDBCDriver().connect("jdbc:hsqldb:mem:autorest" + DATABASES.incrementAndGet() + ";shutdown=true", new Properties());
        try (Statement st = engine.createStatement())
        {
            for (String ddl : AutoRESTFunctions.register())
            {
                st.execute(ddl.endsWith(";") ? ddl.substring(0, ddl.length() - 1) : ddl);
            }
        }
        RestDatabase database = (RestDatabase) factory.createNativeMetaData(source, options);
        try
        {
            database.load(session);
            AutoRESTTables.serve(engine, session, database);
        }
        catch (PhoenixException e)
        {
            engine.close();
            throw new SQLException(e.getMessage(), "HY000", e.getErrorCode(), e);
        }
        SessionRegistry.bind(session);
        return engine;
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

    /**
     * Connects with args[0] and calls REST_TO_STRING with verb args[1] on URI args[2], printing the
     * status and the response headers (the stock engine cannot return the OTHER entity over JDBC).
     */
    public static void main(String[] args) throws SQLException
    {
        try (Connection c = DriverManager.getConnection(args[0]);
             CallableStatement cs = c.prepareCall("CALL REST_TO_STRING(?, ?, ?, ?, ?)"))
        {
            cs.setString(1, args[1]);
            cs.setString(2, args[2]);
            cs.setString(3, null);
            cs.registerOutParameter(3, Types.VARCHAR);
            cs.registerOutParameter(4, Types.INTEGER);
            cs.setObject(5, null);
            cs.registerOutParameter(5, Types.OTHER);
            cs.execute();
            System.out.println(cs.getInt(4));
            System.out.println(cs.getString(3));
        }
    }
}
