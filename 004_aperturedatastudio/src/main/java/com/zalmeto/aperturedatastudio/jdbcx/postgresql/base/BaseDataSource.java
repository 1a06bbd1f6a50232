package com.zalmeto.aperturedatastudio.jdbcx.postgresql.base;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

/**
 * A DataSource that connects through the driver registered for urlPrefix. Defaults may come from
 * the properties file named by the system property "connectionPropertiesFile" (upper-case keys).
 */
public abstract class BaseDataSource implements DataSource, Referenceable {

  protected final Properties connectionPropertiesFile = new Properties();
  protected String serverName;
  protected int portNumber;
  protected String databaseName;
  protected String user;
  protected String password;
  private PrintWriter logWriter;
  private int loginTimeout;

  protected BaseDataSource() {
    String file = System.getProperty("connectionPropertiesFile");
    if (file != null) {
      try (InputStream in = new FileInputStream(file)) {
        connectionPropertiesFile.load(in);
      } catch (IOException e) {
        connectionPropertiesFile.clear();
      }
    }
  }

  /** The URL prefix of the driver, for example "jdbc:zalmeto:postgresql:". */
  protected abstract String getUrlPrefix();

  public void setServerName(String serverName) {
    this.serverName = serverName;
  }

  public void setPortNumber(int portNumber) {
    this.portNumber = portNumber;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /** The settings as "key=value" pairs joined by ';' (the password is passed apart). */
  protected String implGetPropertyNameValuePairs() throws SQLException {
    StringBuilder sb = new StringBuilder();
    if (databaseName != null) {
      sb.append("databaseName=").append(databaseName);
    }
    return sb.toString();
  }

  /** Adds the settings to a JNDI reference. */
  protected void implAddProperties(Reference reference) {
    if (serverName != null) {
      reference.add(new StringRefAddr("serverName", serverName));
    }
    reference.add(new StringRefAddr("portNumber", Integer.toString(portNumber)));
    if (databaseName != null) {
      reference.add(new StringRefAddr("databaseName", databaseName));
    }
    if (user != null) {
      reference.add(new StringRefAddr("user", user));
    }
  }

  @Override
  public Reference getReference() throws NamingException {
    Reference ref = new Reference(getClass().getName(), getClass().getName() + "Factory", null);
    implAddProperties(ref);
    return ref;
  }

  @Override
  public Connection getConnection() throws SQLException {
    return getConnection(user, password);
  }

  @Override
  public Connection getConnection(String user, String password) throws SQLException {
    Properties props = new Properties();
    if (user != null) {
      props.setProperty("user", user);
    }
    if (password != null) {
      props.setProperty("password", password);
    }
    String address = serverName == null ? "" : "//" + serverName + (portNumber > 0 ? ":" + portNumber : "") + ';';
    return DriverManager.getConnection(getUrlPrefix() + address + implGetPropertyNameValuePairs(), props);
  }

  @Override
  public PrintWriter getLogWriter() {
    return logWriter;
  }

  @Override
  public void setLogWriter(PrintWriter out) {
    logWriter = out;
  }

  @Override
  public void setLoginTimeout(int seconds) {
    loginTimeout = seconds;
  }

  @Override
  public int getLoginTimeout() {
    return loginTimeout;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return Logger.getLogger(getClass().getPackage().getName());
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    throw new SQLException("Not a wrapper of " + iface.getName());
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) {
    return iface.isInstance(this);
  }
}
