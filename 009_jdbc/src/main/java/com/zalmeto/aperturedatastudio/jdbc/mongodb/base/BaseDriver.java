package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.ddtek.portal.api.CachedConnectionAPI;
import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.IssueAPI;
import com.ddtek.portal.api.PropertiesAPI;
import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.StreamSource;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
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

    private int versionPart(int index) {
        String[] parts = driverProperties().getProperty("version", "").trim().split("\\.");
        try {
            return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int getMajorVersion() {
        return versionPart(0);
    }

    @Override
    public int getMinorVersion() {
        return versionPart(1);
    }

    public int getPatchVersion() {
        return versionPart(2);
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
}
