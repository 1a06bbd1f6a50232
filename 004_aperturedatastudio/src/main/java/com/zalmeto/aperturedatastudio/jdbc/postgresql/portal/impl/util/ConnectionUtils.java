package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.BaseDriver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * Connection helpers of the UI handlers.
 */
public final class ConnectionUtils {

  private ConnectionUtils() {
  }

  /**
   * Opens a connection through the driver. A name that is not a full URL is appended to the
   * driver's URL prefix; "user" and "password" request parameters become connection properties.
   */
  public static Connection openConnection(BaseDriver driver, String name, Map<String, String> params, boolean readOnly) throws SQLException {
    String url = name != null && name.regionMatches(true, 0, "jdbc:", 0, 5) ? name : driver.getDriverFullName() + (name == null ? "" : name);
    Properties props = new Properties();
    for (String key : new String[] {"user", "password"}) {
      if (params.get(key) != null) {
        props.setProperty(key, params.get(key));
      }
    }
    Connection con = driver.connect(url, props);
    if (con == null) {
      throw new SQLException("Not a URL of this driver: " + url, "08001");
    }
    con.setReadOnly(readOnly);
    return con;
  }

  /** Closes quietly; a null connection is ignored. */
  public static void close(Connection con) {
    if (con != null) {
      try {
        con.close();
      } catch (SQLException ignored) {
      }
    }
  }

  /** True when the column exists in the table, names compared as the server stores them. */
  public static boolean hasColumn(Connection con, String schema, String table, String column) throws SQLException {
    try (ResultSet rs = con.getMetaData().getColumns(null, schema, table, column)) {
      return rs.next();
    }
  }
}
