package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import com.ddtek.portal.api.CachedConnectionAPI;
import com.ddtek.portal.api.SchemaHandlerAPI;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The java.sql.Driver of a driver named by its class, "XDriver" for driver X: URLs are read by
 * ConnectionFactory's URL parser and connections are made by ConnectionFactory.
 */
public abstract class BaseDriver implements Driver {

  private final CachedConnectionAPI cachedConnection = new CachedConnectionAPI() {
    private Connection connection;
    private String key;

    @Override
    public synchronized Connection getOrResetCachedConnection(String connectionString) {
      if (connection != null && !connectionString.equals(key)) {
        closeCachedConnection();
      }
      return connection;
    }

    @Override
    public synchronized void setCachedConnection(Connection connection, String connectionString) {
      this.connection = connection;
      this.key = connectionString;
    }

    @Override
    public synchronized void closeCachedConnection() {
      if (connection != null) {
        try {
          connection.close();
        } catch (SQLException ignored) {
        }
      }
      connection = null;
      key = null;
    }
  };

  protected static void register(BaseDriver driver) {
    try {
      DriverManager.registerDriver(driver);
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /** "PostgreSQL" for PostgreSQLDriver. */
  public String getDriverRootName() {
    return ConnectionFactory.getDriverShortName(this);
  }

  /** The URL prefix, "jdbc:zalmeto:postgresql:" for PostgreSQLDriver. */
  public String getDriverFullName() {
    return BaseURLParserConnectDrivers.PREFIX + getDriverRootName().toLowerCase() + ':';
  }

  /** The query the UI runs to test a connection; null lets the UI list tables instead. */
  public String getUITestConnectQuery() {
    return null;
  }

  /** The one connection the metadata UI keeps open between requests. */
  public CachedConnectionAPI getCachedConnection() {
    return cachedConnection;
  }

  /** True for drivers with their own SQL engine; only they have a schema handler. */
  public boolean isPhoenixDriver() {
    return false;
  }

  /** The schema handler of a driver with its own SQL engine; null for the others. */
  public SchemaHandlerAPI newSchemaHandler() {
    return null;
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    Properties props = new Properties();
    if (info != null) {
      props.putAll(info);
    }
    String name = getDriverRootName();
    BaseURLParser parser = ConnectionFactory.createUrlParser(name);
    if (parser == null || !parser.parse(name.toLowerCase(), url, props)) {
      return null;
    }
    BaseConnection connection = ConnectionFactory.createConnection(this);
    connection.open(props);
    return connection;
  }

  @Override
  public boolean acceptsURL(String url) {
    String prefix = getDriverFullName();
    return url != null && url.regionMatches(true, 0, prefix, 0, prefix.length());
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return Logger.getLogger(getClass().getPackage().getName());
  }
}
