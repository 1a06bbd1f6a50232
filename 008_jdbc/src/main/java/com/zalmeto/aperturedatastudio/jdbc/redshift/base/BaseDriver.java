package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

import com.ddtek.portal.api.CachedConnectionAPI;
import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.IssueAPI;
import com.ddtek.portal.api.OAuthHandlerAPI;
import com.ddtek.portal.api.ResponseAPI;
import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.props.ConnectionStringParseException;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.props.ConnectionStringParser;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.props.Issue;
import com.zalmeto.aperturedatastudio.jdbc.redshift.util.ResourceProperties;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The java.sql.Driver of a driver named &lt;Root&gt;Driver. It accepts URLs of the form
 * jdbc:zalmeto:&lt;root&gt;://host:port;name=value;... and opens a &lt;Root&gt;ImplConnection of its
 * own package. Its version comes from the &lt;root&gt;.properties resource beside it.
 */
public abstract class BaseDriver implements Driver
{
    /** Connection properties the driver reads itself. */
    private static final String[] PROPERTY_NAMES = { "serverName", "portNumber", "databaseName", "user", "password",
            "S3AccessKey", "S3SecretAccessKey", "S3Role", "S3Region", "S3Host", "S3Bucket", "S3Folder", "EnableLogging" };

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

    /** "Redshift" for RedshiftDriver. */
    public String getDriverRootName()
    {
        String name = getClass().getSimpleName();
        return name.endsWith("Driver") ? name.substring(0, name.length() - 6) : name;
    }

    public String getDriverFullName()
    {
        return getDriverRootName() + " JDBC Driver";
    }

    private synchronized Properties buildProperties()
    {
        if (buildProperties == null) {
            try {
                buildProperties = new ResourceProperties(getClass(), getDriverRootName().toLowerCase() + ".properties").getProperties();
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

    /** major.minor.patch, as the properties resource gives it. */
    public String getDriverVersion()
    {
        return getMajorVersion() + "." + getMinorVersion() + "." + getPatchVersion();
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException
    {
        return URLParserFactory.forDriver(getDriverRootName()).parse(getDriverRootName(), url, null);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        BaseConnectionProperties properties = new BaseConnectionProperties();
        if (url == null || !acceptsURL(url)) {
            return null;
        }
        BaseMessages messages = new BaseMessages(getDriverRootName());
        if (!URLParserFactory.forDriver(getDriverRootName()).parse(getDriverRootName(), url, properties)) {
            throw new BaseExceptions(messages).createException(6213, new String[] { url }, "08001");
        }
        if (info != null) {
            for (String name : info.stringPropertyNames()) {
                String value = info.getProperty(name);
                if (name.equalsIgnoreCase("user")) {
                    if (properties.getUser() == null) properties.setUser(value.toCharArray());
                } else if (name.equalsIgnoreCase("password")) {
                    if (properties.getPassword() == null) properties.setPassword(value.toCharArray());
                } else if (properties.getProperty(name).isEmpty()) {
                    properties.setProperty(name, value);
                }
            }
        }
        String packageName = getClass().getPackage().getName();
        ConnectionBase connection;
        try {
            connection = (ConnectionBase) Class.forName(packageName + "." + getDriverRootName() + "ImplConnection")
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SQLException(e.toString(), "HY000", e);
        }
        connection.driver = this;
        connection.url = url;
        connection.open(messages, properties);
        return connection.getJdbcConnection();
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        BaseConnectionProperties properties = new BaseConnectionProperties();
        if (url != null) URLParserFactory.forDriver(getDriverRootName()).parse(getDriverRootName(), url, properties);
        DriverPropertyInfo[] result = new DriverPropertyInfo[PROPERTY_NAMES.length];
        for (int i = 0; i < result.length; i++) {
            String name = PROPERTY_NAMES[i];
            String value = info == null ? null : info.getProperty(name);
            result[i] = new DriverPropertyInfo(name, value != null ? value : properties.getProperty(name));
            result[i].required = name.equals("serverName");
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
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }

    public abstract ResponseAPI executeGetForUI(String uri);

    public abstract ResponseAPI executePostForUI(String uri, byte[] body);

    public abstract void enableOAuthForUI(int oauthMode);

    public abstract String[] getThirdPartyComponents(Caller caller);

    public abstract String getUITestConnectQuery();

    public abstract String[] getSensitivePropertyNames();

    public abstract String[] getFilePropertyNames();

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
     * Checks the options of a connection string: each option is recorded with whether the driver
     * reads it, and an option that cannot be parsed is recorded with its problem.
     */
    public void getDriverProperties(String connectionString, Map<String, IssueAPI> issues)
    {
        if (connectionString == null) return;
        ConnectionStringParser parser = new ConnectionStringParser(connectionString);
        try {
            for (int start = parser.getStart(), end = parser.getEnd(), length; start < end; start += length) {
                length = parser.parseNext(start);
                String key = parser.getKey();
                if (key.isEmpty()) continue;
                boolean used = Arrays.stream(PROPERTY_NAMES).anyMatch(key::equalsIgnoreCase)
                        || Arrays.stream(getSensitivePropertyNames()).anyMatch(key::equalsIgnoreCase)
                        || Arrays.stream(getFilePropertyNames()).anyMatch(key::equalsIgnoreCase);
                issues.put(key, new Issue(parser, used));
            }
        } catch (ConnectionStringParseException e) {
            issues.put(parser.getKey(), new Issue(parser, e));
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

    /**
     * Packs a debug record file into a zip archive; problems are written to the given stream.
     * The password of the record is not needed to pack it.
     */
    public void commandRecToZip(String recordFile, String password, String zipFile, PrintStream messages)
    {
        try (InputStream in = new FileInputStream(recordFile);
             ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            zip.putNextEntry(new ZipEntry(new java.io.File(recordFile).getName()));
            in.transferTo(zip);
            zip.closeEntry();
        } catch (IOException e) {
            messages.println(e);
        }
    }
}
