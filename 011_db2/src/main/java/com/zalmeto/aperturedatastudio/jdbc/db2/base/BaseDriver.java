package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.ddtek.portal.api.CachedConnectionAPI;
import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.IssueAPI;
import com.ddtek.portal.api.OAuthHandlerAPI;
import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.props.ConnectionStringException;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.props.ConnectionStringIssue;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.props.ConnectionStringParser;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.PropertiesLoader;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The java.sql.Driver of a driver named &lt;Root&gt;Driver. It accepts URLs of the form
 * jdbc:zalmeto:&lt;root&gt;://host:port;name=value... Its version comes from the
 * &lt;root&gt;.properties resource beside it.
 */
public abstract class BaseDriver implements Driver
{
    private Properties buildProperties;
    private CachedConnectionAPI cachedConnection;

    protected static void register(BaseDriver driver)
    {
        try {
            DriverManager.registerDriver(driver);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "DB2" for DB2Driver. */
    public String getDriverRootName()
    {
        String name = getClass().getSimpleName();
        return name.endsWith("Driver") ? name.substring(0, name.length() - 6) : name;
    }

    /** The URL prefix, "jdbc:zalmeto:db2:" for DB2Driver. */
    public String getDriverFullName()
    {
        return "jdbc:" + BaseURLParserConnectDrivers.SUB_PROTOCOL + ":" + getDriverRootName().toLowerCase() + ":";
    }

    private synchronized Properties buildProperties()
    {
        if (buildProperties == null) {
            try {
                buildProperties = new PropertiesLoader(getClass(), getDriverRootName().toLowerCase() + ".properties").load();
            } catch (IOException e) {
                buildProperties = new Properties();
            }
        }
        return buildProperties;
    }

    private int versionPart(int index)
    {
        String[] parts = buildProperties().getProperty("version", "0.0.0").split("\\.");
        return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
    }

    @Override
    public int getMajorVersion()
    {
        return versionPart(0);
    }

    @Override
    public int getMinorVersion()
    {
        return versionPart(1);
    }

    public int getPatchVersion()
    {
        return versionPart(2);
    }

    /** Reads the URL into connection properties; null when the URL is not one of this driver's. */
    protected BaseConnectionProperties parseURL(String url, Properties info) throws SQLException
    {
        BaseConnectionProperties properties = new BaseConnectionProperties(info);
        BaseURLParser parser = new BaseURLParserConnectDrivers();
        return url != null && parser.parse(getDriverRootName().toLowerCase(), url, properties) ? properties : null;
    }

    /**
     * The start of a connection: ConnectionFactory builds the connection of this driver's product
     * (its ClientContext, the product's ImplConnection, made by name), which then opens the server
     * session with the properties, within the login timeout (property loginTimeout, in seconds, else
     * DriverManager's) when one is set.
     */
    protected Connection openConnection(BaseConnectionProperties properties, BaseMessages messages) throws SQLException
    {
        BaseConnection connection = ConnectionFactory.connect(this);
        connection.exceptions = ConnectionFactory.creator.createExceptionsFromMessages(messages, false);
        connection.properties = properties;
        String loginTimeout = properties.getProperty("loginTimeout");
        int timeout = loginTimeout == null ? DriverManager.getLoginTimeout() : Integer.parseInt(loginTimeout.trim());
        if (timeout > 0)
            new ConnectTimeoutThread().connectWithTimeout(connection, timeout, ConnectTimeoutThread.MODE_DEFAULT, connection.exceptions);
        else
            connection.openConnection();
        return connection;
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException
    {
        return url != null && new BaseURLParserConnectDrivers().parse(getDriverRootName().toLowerCase(), url, null);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        BaseConnectionProperties properties = parseURL(url, info);
        String[] names = { "serverName", "portNumber", "databaseName", "user", "password" };
        DriverPropertyInfo[] result = new DriverPropertyInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            String value = properties == null ? null : properties.getProperty(names[i]);
            result[i] = new DriverPropertyInfo(names[i], value);
            result[i].required = names[i].equals("serverName");
        }
        return result;
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        return Logger.getLogger(getClass().getPackage().getName());
    }

    public abstract String[] getThirdPartyComponents(Caller caller);

    public abstract String getUITestConnectQuery();

    /** The UI files the driver ships, from the "uiresources" list of its properties resource. */
    public String[] getUIResources()
    {
        String list = buildProperties().getProperty("uiresources", "").trim();
        return list.isEmpty() ? new String[0] : list.split("\\s*,\\s*");
    }

    /** The UI page named by the "uilaunchpath" entry of the properties resource, or null for the default page. */
    public String getUILaunchPath()
    {
        return buildProperties().getProperty("uilaunchpath");
    }

    public boolean isODBC()
    {
        return false;
    }

    /** Drivers built on the embedded SQL engine answer true; this one passes SQL to the server. */
    public boolean isPhoenixDriver()
    {
        return false;
    }

    /** No schema handler: the schema routes answer "not implemented". */
    public SchemaHandlerAPI newSchemaHandler()
    {
        return null;
    }

    /** No OAuth handler: the OAuth routes answer "not implemented". */
    public OAuthHandlerAPI newOAuthHandler(String driverName, int oauthMode)
    {
        return null;
    }

    /** The one connection the UI keeps open between its requests. */
    public synchronized CachedConnectionAPI getCachedConnection()
    {
        if (cachedConnection == null) {
            cachedConnection = new CachedConnectionAPI()
            {
                private Connection connection;
                private String url;

                @Override
                public synchronized Connection getOrResetCachedConnection(String connectionString)
                {
                    if (connection != null && connectionString != null && connectionString.equals(url)) return connection;
                    closeCachedConnection();
                    return null;
                }

                @Override
                public synchronized void setCachedConnection(Connection connection, String connectionString)
                {
                    this.connection = connection;
                    this.url = connectionString;
                }

                @Override
                public synchronized void closeCachedConnection()
                {
                    try {
                        if (connection != null) connection.close();
                    } catch (SQLException e) {
                        // the connection is dropped either way
                    }
                    connection = null;
                    url = null;
                }
            };
        }
        return cachedConnection;
    }

    /**
     * Checks the options of a connection string, a value in parentheses read as the URL parser
     * reads it: each option is recorded by name, and an option that cannot be parsed is recorded
     * with its problem, the offset where parsing stopped.
     */
    public void getDriverProperties(String connectionString, Map<String, IssueAPI> issues)
    {
        if (connectionString == null) return;
        ConnectionStringParser parser = new ConnectionStringParser(connectionString, true);
        try {
            for (int pos = parser.getValueStart(), end = parser.getLength(); pos < end; ) {
                pos += parser.parseNext(pos);
                if (!parser.getKey().isEmpty()) issues.put(parser.getKey(), new ConnectionStringIssue(parser, true));
            }
        } catch (ConnectionStringException e) {
            issues.put(parser.getKey(), new ConnectionStringIssue(parser,
                    new IllegalArgumentException("The connection string is not valid at offset " + e.getOffset() + ".")));
        }
    }

    /** The java.sql.Types names and codes, for the UI's type list. */
    public Object commandTypeMetadata()
    {
        JSONObject types = new JSONObject();
        for (Field field : java.sql.Types.class.getFields()) {
            try {
                types.put(field.getName(), field.getInt(null));
            } catch (IllegalAccessException e) {
                // public constants are always readable
            }
        }
        return types;
    }
}
