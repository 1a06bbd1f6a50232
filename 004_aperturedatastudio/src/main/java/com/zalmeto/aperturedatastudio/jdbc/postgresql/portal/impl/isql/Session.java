package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.isql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The connection state of the interactive SQL tool. Failures are reported through the tool and
 * never thrown to the command loop.
 */
class Session implements AutoCloseable {

  private final InteractiveSql tool;
  private Connection connection;
  private String user;
  private String password;
  private int maxRows = 100;

  Session(InteractiveSql tool) {
    this.tool = tool;
  }

  void setUser(String user) {
    this.user = user;
  }

  void setPassword(String password) {
    this.password = password;
  }

  /** Connects with the URL; one without the driver's prefix gets it. */
  void connect(String driverFullName, String url, int maxRows) {
    this.maxRows = maxRows;
    Properties props = new Properties();
    if (user != null) {
      props.setProperty("user", user);
    }
    if (password != null) {
      props.setProperty("password", password);
    }
    try {
      connection = DriverManager.getConnection(url.regionMatches(true, 0, driverFullName, 0, driverFullName.length()) ? url : driverFullName + url, props);
      tool.print2("Connected", true);
    } catch (SQLException e) {
      tool.printException(e, false);
    }
  }

  /** Closes the open connection, if any, without a message. */
  void closeExisting() {
    if (connection != null) {
      try {
        connection.close();
      } catch (SQLException ignored) {
      }
      connection = null;
    }
  }

  void disconnect() {
    if (isConnected()) {
      closeExisting();
      tool.print2("Disconnected", true);
    }
  }

  /** ON or OFF in any letter case; no value shows the current mode. */
  void setAutocommit(String mode) {
    if (!isConnected()) {
      return;
    }
    try {
      if (mode != null) {
        connection.setAutoCommit("ON".equalsIgnoreCase(mode));
      }
      tool.print2("Autocommit " + (connection.getAutoCommit() ? "ON" : "OFF"), true);
    } catch (SQLException e) {
      tool.printException(e, false);
    }
  }

  void commit() {
    if (isConnected()) {
      try {
        connection.commit();
        tool.print2("Committed", true);
      } catch (SQLException e) {
        tool.printException(e, false);
      }
    }
  }

  void rollback() {
    if (isConnected()) {
      try {
        connection.rollback();
        tool.print2("Rolled back", true);
      } catch (SQLException e) {
        tool.printException(e, false);
      }
    }
  }

  /** Runs one statement; results print as a grid of at most maxRows rows. False on failure. */
  boolean execute(String sql, boolean showResults) {
    if (!isConnected()) {
      return false;
    }
    try (Statement stmt = connection.createStatement()) {
      stmt.setMaxRows(maxRows);
      if (stmt.execute(sql)) {
        try (ResultSet rs = stmt.getResultSet()) {
          if (showResults) {
            tool.printGrid(rs);
          }
        }
      } else {
        tool.print2(stmt.getUpdateCount() + " row(s) affected", true);
      }
      return true;
    } catch (SQLException e) {
      tool.printException(e, false);
      return false;
    }
  }

  void showSchemas(String pattern) {
    if (isConnected()) {
      try (ResultSet rs = connection.getMetaData().getSchemas(null, pattern)) {
        tool.printGrid(rs);
      } catch (SQLException e) {
        tool.printException(e, false);
      }
    }
  }

  void showTables(String schema, String table) {
    if (isConnected()) {
      try (ResultSet rs = connection.getMetaData().getTables(null, schema, table == null ? "%" : table, null)) {
        tool.printGrid(rs);
      } catch (SQLException e) {
        tool.printException(e, false);
      }
    }
  }

  void showColumns(String schema, String table, String column) {
    if (isConnected()) {
      try (ResultSet rs = connection.getMetaData().getColumns(null, schema, table == null ? "%" : table, column == null ? "%" : column)) {
        tool.printGrid(rs);
      } catch (SQLException e) {
        tool.printException(e, false);
      }
    }
  }

  private boolean isConnected() {
    if (connection == null) {
      tool.printError("Not connected", true);
    }
    return connection != null;
  }

  @Override
  public void close() throws SQLException {
    if (connection != null) {
      connection.close();
      connection = null;
    }
  }
}
