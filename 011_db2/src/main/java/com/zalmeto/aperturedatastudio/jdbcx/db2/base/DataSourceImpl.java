package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ConnectionFactory;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A data source of the driver: the server, port, database and login its connections are made with
 * (other connection properties through setProperty); connections come from the driver registered
 * for jdbc:&lt;sub-protocol&gt;:db2:// URLs, pooled ones wrap such a connection.
 */
public class DataSourceImpl implements DataSource, ConnectionPoolDataSource {
  private String serverName = "localhost";
  private int portNumber = 50000;
  private String databaseName;
  private String user;
  private String password;
  private final Properties properties = new Properties();
  private PrintWriter logWriter;
  private int loginTimeout;

  public void setServerName(String serverName) { this.serverName = serverName; }
  public String getServerName() { return serverName; }
  public void setPortNumber(int portNumber) { this.portNumber = portNumber; }
  public int getPortNumber() { return portNumber; }
  public void setDatabaseName(String databaseName) { this.databaseName = databaseName; }
  public String getDatabaseName() { return databaseName; }
  public void setUser(String user) { this.user = user; }
  public String getUser() { return user; }
  public void setPassword(String password) { this.password = password; }

  /** Any other connection property, such as encryptionMethod or clientProgramID. */
  public void setProperty(String name, String value) { properties.setProperty(name, value); }

  private String url() {
    return "jdbc:" + BaseDataSource.getSubProtocolPrefix() + ":db2://" + serverName + ":" + portNumber
        + (databaseName == null ? "" : ";databaseName=" + databaseName);
  }

  @Override
  public Connection getConnection() throws SQLException {
    return getConnection(user, password);
  }

  @Override
  public Connection getConnection(String user, String password) throws SQLException {
    Properties info = new Properties();
    info.putAll(properties);
    if (user != null)
      info.setProperty("user", user);
    if (password != null)
      info.setProperty("password", password);
    if (loginTimeout > 0)
      info.setProperty("loginTimeout", Integer.toString(loginTimeout));
    return DriverManager.getConnection(url(), info);
  }

  @Override
  public PooledConnection getPooledConnection() throws SQLException {
    return getPooledConnection(user, password);
  }

  @Override
  public PooledConnection getPooledConnection(String user, String password) throws SQLException {
    return ConnectionFactory.creator.createPooledConnection((BaseConnection) getConnection(user, password));
  }

  @Override public PrintWriter getLogWriter() { return logWriter; }
  @Override public void setLogWriter(PrintWriter out) { logWriter = out; }
  @Override public void setLoginTimeout(int seconds) { loginTimeout = seconds; }
  @Override public int getLoginTimeout() { return loginTimeout; }
  @Override public Logger getParentLogger() throws SQLFeatureNotSupportedException { return Logger.getLogger(DataSourceImpl.class.getPackage().getName()); }
  @Override public <T> T unwrap(Class<T> iface) throws SQLException {
    if (!iface.isInstance(this))
      throw new SQLException("Cannot unwrap to " + iface.getName(), "HY000");
    return iface.cast(this);
  }
  @Override public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
}
