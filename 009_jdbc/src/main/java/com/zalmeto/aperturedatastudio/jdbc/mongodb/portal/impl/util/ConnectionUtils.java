package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * Helpers for JDBC resources used by the console and the configuration UI.
 */
public final class ConnectionUtils {

  private ConnectionUtils() {
  }

  /** Closes the resource, if any, ignoring a failure to close it. */
  public static void closeQuietly(AutoCloseable resource) {
    if (resource == null) {
      return;
    }
    try {
      resource.close();
    } catch (Exception e) {
      // the resource is given up either way
    }
  }

  /**
   * Connects the driver to the URL; "user" and "password" among the request parameters, if
   * present, go with it. A connection that the driver refuses to take (wrong URL) is an error.
   */
  public static Connection open(BaseDriver driver, String url, Map<String, String> params, boolean readOnly)
      throws SQLException {
    Properties info = new Properties();
    for (String key : new String[] {"user", "password"}) {
      if (params != null && params.get(key) != null) {
        info.setProperty(key, params.get(key));
      }
    }
    Connection connection = driver.connect(url, info);
    if (connection == null) {
      throw new SQLException("The driver does not accept the URL " + url);
    }
    if (readOnly) {
      connection.setReadOnly(true);
    }
    return connection;
  }

  /** Closes the connection, if any, ignoring a failure to close it. */
  public static void close(Connection connection) {
    closeQuietly(connection);
  }

  /** Whether the table in the schema has the column, by the database metadata. */
  public static boolean hasColumn(Connection connection, String schema, String table, String column)
      throws SQLException {
    DatabaseMetaData md = connection.getMetaData();
    try (ResultSet rs = md.getColumns(null, schema, table, column)) {
      return rs.next();
    }
  }
}
