package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.IssueAPI;
import com.ddtek.portal.api.OAuthHandlerAPI;
import com.ddtek.portal.api.PropertiesAPI;
import com.ddtek.portal.api.ResponseAPI;
import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbcx.snowflake.base.BaseDataSource;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The java.sql.Driver of a driver class Foo (FooDriver): it accepts URLs
 * jdbc:zalmeto:foo:[//server][;name=value]..., reads them with the adapter's URL parser and opens
 * the adapter's connection class FooImplConnection (see ConnectionFactory). It also declares what
 * the host application and the configuration UI ask of a driver.
 */
public abstract class BaseDriver implements java.sql.Driver {

    /** Registers the driver with the DriverManager; a failure leaves it unregistered. */
    protected static void initializeDriver(BaseDriver driver) {
        try {
            DriverManager.registerDriver(driver);
        } catch (SQLException e) {
            // not registered
        }
    }

    /** The adapter's connection class (see ConnectionFactory). */
    public static String getImplClassName(String adapter) {
        return ConnectionFactory.className(adapter, "ImplConnection");
    }

    /** Foo for the driver class FooDriver. */
    public String getDriverRootName() {
        String name = getClass().getSimpleName();
        return name.endsWith("Driver") ? name.substring(0, name.length() - "Driver".length()) : name;
    }

    /** The start of the driver's URLs: jdbc:zalmeto:foo: */
    public String getDriverFullName() {
        return "jdbc:" + BaseDataSource.getSubProtocolPrefix() + ':' + getDriverRootName().toLowerCase(Locale.ROOT) + ':';
    }

    /** The page the configuration UI opens first; null for the default page. */
    public String getUILaunchPath() {
        return null;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.toLowerCase(Locale.ROOT).startsWith(getDriverFullName().toLowerCase(Locale.ROOT));
    }

    /** The URL's properties, then the caller's (names upper-cased, the password as characters). */
    protected BaseConnectionProperties parseProperties(String url, Properties info) throws SQLException {
        BaseConnectionProperties props = new BaseConnectionProperties();
        BaseURLParser parser = ConnectionFactory.createParser(getDriverRootName());
        if (!parser.parseInto(getDriverRootName(), url, props)) {
            throw new SQLException("The URL cannot be read: " + url, "08001");
        }
        if (info != null) {
            for (String name : info.stringPropertyNames()) {
                String value = info.getProperty(name);
                if (name.equalsIgnoreCase("password")) {
                    props.setPassword(value.toCharArray());
                } else {
                    props.setProperty(name.toUpperCase(Locale.ROOT), value);
                }
            }
        }
        return props;
    }

    /**
     * Opens a connection for a URL of this driver, null for another driver's URL. With a login
     * timeout set on the DriverManager, a connect that takes longer is given up.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        BaseConnectionProperties props = parseProperties(url, info);
        BaseConnection connection = ConnectionFactory.openConnection(getDriverRootName());
        connection.connectionProperties = props;
        int timeout = DriverManager.getLoginTimeout();
        if (timeout > 0) {
            new ConnectThread().connectWithTimeout(connection, timeout, ConnectThread.MODE_DEFAULT, connection.exceptions);
        } else {
            connection.connect();
        }
        return connection;
    }

    /**
     * The driver's connection properties with their defaults, descriptions and choices; one given in
     * the URL or in info (not the password) shows the value given.
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        BaseDriverPropertyInfos infos = new BaseDriverPropertyInfos();
        loadDriverPropertyInfos(infos);
        DriverPropertyInfo[] result = infos.toArray();
        if (acceptsURL(url)) {
            BaseConnectionProperties props = parseProperties(url, info);
            for (DriverPropertyInfo property : result) {
                String value = props.get(property.name.toUpperCase(Locale.ROOT));
                if (value != null && !property.name.equalsIgnoreCase("password")) {
                    property.value = value;
                }
            }
        }
        return result;
    }

    /** Adds the driver's connection properties. */
    protected abstract void loadDriverPropertyInfos(BaseDriverPropertyInfos infos);

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    /** The driver passes SQL through to the service, so it does not claim full JDBC compliance. */
    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    /** Answers the configuration UI's GET of path. */
    public abstract ResponseAPI executeGetForUI(String path);

    /** Answers the configuration UI's POST of content to path. */
    public abstract ResponseAPI executePostForUI(String path, byte[] content);

    public abstract void enableOAuthForUI(int mode);

    public abstract boolean isPhoenixDriver();

    public abstract void setODBC(boolean odbc);

    public abstract boolean isODBC();

    public abstract String[] getThirdPartyComponents(Caller caller);

    public abstract String getUITestConnectQuery();

    public abstract String[] getUIResources();

    public abstract String[] getSecretPropertyNames();

    public abstract String[] getConnectionPropertyNames();

    public abstract OAuthHandlerAPI newOAuthHandler(String clientInfo, int timeoutInMillis);

    public abstract SchemaHandlerAPI newSchemaHandler();

    public abstract PropertiesAPI getDriverProperties(String locale, Map<String, IssueAPI> issues) throws IOException;

    /** The log file of a connection with these properties; defaultName when none is configured. */
    protected abstract String getLogFileName(String defaultName, BaseConnectionProperties cprops);

    /** Command line: the metadata model written as DITA. */
    public abstract void commandDitaModel(String dita, String aLong, String url, String format);

    /** Command line: the connection options. */
    public abstract void commandOptions(Caller caller, PrintStream out);

    /** Command line: a debug recording converted to a zip file. */
    public abstract void commandRecToZip(String recordFile, String password, String zipFile, PrintStream out);

    /** Command line: the type metadata. */
    public abstract Object commandTypeMetadata();

    /** Command line: runs the driver as a server. */
    public abstract void commandServer(String[] args);
}
