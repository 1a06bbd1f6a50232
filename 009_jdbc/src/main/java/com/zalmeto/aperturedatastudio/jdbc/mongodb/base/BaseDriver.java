package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.ddtek.portal.api.CachedConnectionAPI;
import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.IssueAPI;
import com.ddtek.portal.api.OAuthHandlerAPI;
import com.ddtek.portal.api.PropertiesAPI;
import com.ddtek.portal.api.ResponseAPI;
import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.StreamSource;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

/**
 * The java.sql.Driver of a driver class named &lt;Root&gt;Driver. Its version comes from the
 * "version" entry (major.minor.patch) of the &lt;root&gt;.properties resource beside the class; the
 * configuration UI calls the rest, which the driver class supplies.
 */
public abstract class BaseDriver implements Driver {
    private Properties driverProperties;
    private CachedConnectionAPI cachedConnection;

    /** "MongoDB" for MongoDBDriver. */
    public String getDriverRootName() {
        String name = getClass().getSimpleName();
        return name.endsWith("Driver") ? name.substring(0, name.length() - "Driver".length()) : name;
    }

    private synchronized Properties driverProperties() {
        if (driverProperties == null) {
            try {
                driverProperties = new StreamSource(getClass(), getDriverRootName().toLowerCase() + ".properties").loadProperties();
            } catch (IOException e) {
                driverProperties = new Properties();
            }
        }
        return driverProperties;
    }

    /** Part index (0 major, 1 minor, 2 patch) of the "version" entry; 0 when missing or no number. */
    static int versionPart(Properties properties, int index) {
        String[] parts = properties.getProperty("version", "").trim().split("\\.");
        try {
            return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int getMajorVersion() {
        return versionPart(driverProperties(), 0);
    }

    @Override
    public int getMinorVersion() {
        return versionPart(driverProperties(), 1);
    }

    public int getPatchVersion() {
        return versionPart(driverProperties(), 2);
    }

    /** Drivers built on the embedded SQL engine answer true. */
    public boolean isPhoenixDriver() {
        return false;
    }

    /** The one connection the configuration UI keeps open between its requests. */
    public synchronized CachedConnectionAPI getCachedConnection() {
        if (cachedConnection == null) {
            cachedConnection = new CachedConnectionAPI() {
                private Connection connection;
                private String connectionString;

                @Override
                public synchronized Connection getOrResetCachedConnection(String connectionString) {
                    if (connection != null && connectionString != null && connectionString.equals(this.connectionString))
                        return connection;
                    closeCachedConnection();
                    return null;
                }

                @Override
                public synchronized void setCachedConnection(Connection connection, String connectionString) {
                    this.connection = connection;
                    this.connectionString = connectionString;
                }

                @Override
                public synchronized void closeCachedConnection() {
                    try {
                        if (connection != null) connection.close();
                    } catch (SQLException e) {
                        // the connection is dropped either way
                    }
                    connection = null;
                    connectionString = null;
                }
            };
        }
        return cachedConnection;
    }

    public abstract String[] getThirdPartyComponents(Caller caller);

    public abstract String getUITestConnectQuery();

    public abstract String[] getUIResources();

    public abstract SchemaHandlerAPI newSchemaHandler();

    public abstract PropertiesAPI getDriverProperties(String url, Map<String, IssueAPI> issues) throws IOException;

    public abstract void commandRecToZip(String recorderDir, String configDir, String zipFile, PrintStream out);

    public abstract Object commandTypeMetadata();

    public abstract String[] getSecretPropertyNames();

    public abstract String[] getPathPropertyNames();

    public abstract void commandDitaModel(String dita, String longCB, String url, String outputDir);

    public abstract void commandOptions(Caller caller, PrintStream out);

    public abstract void commandServer(String[] args);

    public abstract OAuthHandlerAPI newOAuthHandler(String callbackUri, int callbackTimeout);

    public abstract ResponseAPI executeGetForUI(String path);

    public abstract ResponseAPI executePostForUI(String path, byte[] body);

    public abstract void enableOAuthForUI(int port);

    public abstract void setODBC(boolean odbc);

    public abstract boolean isODBC();

    /** The logging configuration file of a connection; the driver may pick one from its properties. */
    protected String resolveLogConfig(String logConfig, BaseConnectionProperties properties) {
        return logConfig;
    }

    /** Registers the driver instance with DriverManager; a second registration is ignored there. */
    protected static void initDriver(BaseDriver driver) {
        try {
            DriverManager.registerDriver(driver);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Tells driver builds apart for a shared server process: the hex SHA-256 of the adapter name and
     * its &lt;adapter&gt;.properties resource (version and build), so a server started by another
     * build does not match.
     */
    public static String computeConfigHash(String adapter) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(adapter.toUpperCase().getBytes(StandardCharsets.UTF_8));
            String resource = "/com/zalmeto/aperturedatastudio/jdbc/" + adapter.toLowerCase() + "/" + adapter.toLowerCase() + ".properties";
            try (InputStream in = BaseDriver.class.getResourceAsStream(resource)) {
                if (in != null) digest.update(in.readAllBytes());
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** jdbc:&lt;prefix&gt;:&lt;root&gt;: in lower case, e.g. jdbc:zalmeto:mongodb: */
    private String urlPrefix() {
        return "jdbc:" + BaseDataSource.getSubProtocolPrefix() + ":" + getDriverRootName().toLowerCase() + ":";
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.regionMatches(true, 0, urlPrefix(), 0, urlPrefix().length());
    }

    /**
     * The URL's properties, then those of info (user and password kept as characters); the
     * driver's URL parser (&lt;Root&gt;URLParser when present) reads the URL.
     */
    private BaseConnectionProperties parse(String url, Properties info) throws SQLException {
        BaseConnectionProperties props = new BaseConnectionProperties();
        BaseURLParser parser = DriverNames.loadURLParser(getDriverRootName());
        if (!parser.parse(getDriverRootName(), url, props)) {
            throw new SQLException("Invalid URL: " + url, "08001");
        }
        if (info != null) {
            for (Enumeration<?> names = info.propertyNames(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                String value = info.getProperty(name);
                if ("user".equalsIgnoreCase(name)) props.setUser(value.toCharArray());
                else if ("password".equalsIgnoreCase(name)) props.setPassword(value.toCharArray());
                else props.setProperty(name, value);
            }
        }
        String logConfig = resolveLogConfig(props.getProperty("LogConfigFile"), props);
        if (logConfig != null) props.setProperty("LogConfigFile", logConfig);
        return props;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        BaseConnectionProperties props = parse(url, info);
        BaseConnection connection = DriverNames.createConnection(this);
        connection.open(props);
        return connection;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        BaseDriverPropertyInfos infos = new BaseDriverPropertyInfos();
        ConnectionImpl impl = DriverNames.loadConnectionImpl(getDriverRootName());
        if (impl != null) impl.loadDriverPropertyInfos(infos);
        return infos.toArray(new DriverPropertyInfo[0]);
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }
}
