/*
 * Holds the state of one interactive SQL console session: a single JDBC connection with one
 * reusable statement, the credentials and isolation choice used to open it, and whether the server
 * has the SYSTEM_REST_EVENTS table. Set user, password and isolation before calling connect,
 * because connect reads them; connect also replaces any open connection. Each command method
 * checks for a connection, prints NOT_CONNECTED_MESSAGE when there is none, and reports
 * SQLExceptions through the console instead of throwing them. The list methods run
 * INFORMATION_SCHEMA queries through runPreparedQuery when the REST events table exists, and use
 * DatabaseMetaData calls otherwise.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.isql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.show.ColumnTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ConnectionUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.annotation.SecurityReview;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class IsqlSession implements AutoCloseable {

  /**
   * Receives every message, warning, error and result grid that the session produces.
   */
  final IsqlConsole console;
  // Indicates the isolation level for the connection. If true then the level is set
  // to the driver-specific value 2112. Otherwise the level is not set.
  boolean serializableIsolation;
  /**
   * Set by connect from whether the metadata reports INFORMATION_SCHEMA.SYSTEM_REST_EVENTS. The
   * list methods read it to choose between the prepared queries below and DatabaseMetaData.
   */
  boolean restEventsAvailable;

  public IsqlSession(IsqlConsole console) {
    this.console = console;
  }

  /** The JDBC connection. */
  Connection connection = null;

  /** The statement used to execute queries. */
  Statement statement = null;

  /** User name for connection. */
  String user = null;

  /** Password for connection. */
  String password = null;

  static final String NOT_CONNECTED_MESSAGE = "You are not connected to a database.";

  /**
   * Takes one parameter, the schema LIKE pattern, and leaves out rows for INFORMATION_SCHEMA and
   * SYSTEM_LOBS.
   */
  private static final String SCHEMAS_QUERY =
      "SELECT TABLE_SCHEM,TABLE_CATALOG,IS_DEFAULT FROM INFORMATION_SCHEMA.SYSTEM_SCHEMAS s WHERE "
          + "s.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') AND s.TABLE_SCHEM LIKE ? ORDER BY s.TABLE_SCHEM";

  private static final String TABLES_QUERY =
      "SELECT TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,NORMALIZATION_TYPE FROM "
          + "INFORMATION_SCHEMA.SYSTEM_TABLES t WHERE t.TABLE_SCHEM NOT IN "
          + "('INFORMATION_SCHEMA', 'SYSTEM_LOBS') AND t.TABLE_SCHEM LIKE ? AND t.TABLE_NAME LIKE "
          + "? ORDER BY t.TABLE_SCHEM,t.TABLE_NAME";

  /**
   * Parameters in order are the schema, table and column patterns. The left join with primary keys
   * leaves KEY_SEQ null for columns outside a key, and rows come in column ordinal order within
   * each table.
   */
  private static final String COLUMNS_QUERY =
      "SELECT t.TABLE_SCHEM,t.TABLE_NAME,c.COLUMN_NAME,"
          + "c.TYPE_NAME,c.COLUMN_SIZE,c.DECIMAL_DIGITS,c.ORDINAL_POSITION,t.NORMALIZATION_TYPE,"
          + "k.KEY_SEQ FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS c FULL OUTER JOIN "
          + "INFORMATION_SCHEMA.SYSTEM_TABLES t ON t.TABLE_SCHEM = c.TABLE_SCHEM AND "
          + "t.TABLE_NAME = c.TABLE_NAME LEFT OUTER JOIN INFORMATION_SCHEMA.SYSTEM_PRIMARYKEYS k ON "
          + "c.TABLE_SCHEM = k.TABLE_SCHEM AND c.TABLE_NAME = k.TABLE_NAME AND c.COLUMN_NAME = "
          + "k.COLUMN_NAME WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') AND "
          + "t.TABLE_SCHEM LIKE ? AND t.TABLE_NAME LIKE ? AND c.COLUMN_NAME LIKE ? ORDER BY "
          + "t.TABLE_SCHEM,t.TABLE_NAME,c.ORDINAL_POSITION";

  /**
   * Closes the statement before its connection and nulls both, so a second call does nothing.
   * Unlike disconnect, it prints nothing and lets the SQLException propagate.
   */
  @Override
  public void close() throws SQLException {
    if (statement != null) {
      statement.close();
      statement = null;
    }
    if (connection != null) {
      connection.close();
      connection = null;
    }
  }

  void setUser(String value) {
    user = value;
    if (value == null) {
      console.printMessage("User", true);
    } else {
      console.printMessage("User " + value, true);
    }
  }

  /**
   * The echo masks the value with one asterisk per character, so "abc" prints as "Password ***". A
   * null value clears the password and prints just "Password".
   */
  void setPassword(String value) {
    password = value;
    if (value == null) {
      console.printMessage("Password", true);
    } else {
      console.printMessage("Password " + StringUtils.repeat(value.length(), '*'), true);
    }
  }

  void enableSerializableIsolation() {
    serializableIsolation = true;
  }

  /**
   * url must be non-null. maxRows goes to Statement.setMaxRows, where JDBC treats 0 as no limit.
   */
  void connect(String defaultUrl, String url, int maxRows) {
    if (connection != null) {
      disconnect();
    }

    // A url without the jdbc: prefix is treated as a suffix; for example, defaultUrl "jdbc:x:"
    // with url "db" gives "jdbc:x:db".
    if (!url.startsWith("jdbc:")) {
      url = defaultUrl + url;
    }
    console.printMessage("Connecting " + url + "...", true);
    try {
      // When StringUtils.isEmpty reports the user as empty, the overload without credentials is
      // used and the stored password is not sent.
      if (StringUtils.isEmpty(user)) {
        connection = DriverManager.getConnection(url);
      } else {
        connection = DriverManager.getConnection(url, user, password);
      }
      if (serializableIsolation) {
        connection.setTransactionIsolation(2112);
      }
      // This probe runs once per connection; rs.next() is true only if the metadata lists the
      // table.
      try (ResultSet rs =
          connection
              .getMetaData()
              .getTables(null, "INFORMATION_SCHEMA", "SYSTEM_REST_EVENTS", null)) {
        restEventsAvailable = rs.next();
      }
      // The statement is created last, so a null statement in the catch below means setup stopped
      // before this point.
      statement = connection.createStatement();
      statement.setMaxRows(maxRows);
      console.printMessage("Connected", true);
    } catch (SQLException sqe) {
      console.printError(sqe, false);
      // Closes a half-set-up connection so that connection stays null and the command methods
      // report that the session is not connected.
      if (connection != null && statement == null) {
        try {
          connection.close();
        } catch (SQLException ignored) {
          // The setup error has already been reported.
        }
        connection = null;
      }
    }
  }

  /**
   * Does nothing when not connected. If a close fails, the error is printed and connection keeps
   * its old value.
   */
  void disconnect() {
    if (connection != null) {
      try {
        if (statement != null) {
          statement.close();
          statement = null;
        }
        connection.close();
        connection = null;
        console.printMessage("Disconnected", true);
      } catch (SQLException sqe) {
        console.printError(sqe, false);
      }
    }
  }

  void setAutoCommit(String argument) {
    // Process command.
    boolean autoCommitOn = "ON".equalsIgnoreCase(argument);
    boolean autoCommitOff = "OFF".equalsIgnoreCase(argument);
    if (!autoCommitOn && !autoCommitOff) {
      console.printWarning("Only ON|OFF options are supported by the AUTOCOMMIT command.", true);
    } else if (connection == null) {
      console.printWarning(NOT_CONNECTED_MESSAGE, true);
    } else {
      try {
        connection.setAutoCommit(autoCommitOn);
        console.printMessage("AUTOCOMMIT " + (autoCommitOn ? "ON" : "OFF"), true);
      } catch (SQLException sqe) {
        console.printError(sqe, false);
      }
    }
  }

  void commit() {
    if (connection == null) {
      console.printWarning(NOT_CONNECTED_MESSAGE, true);
    } else {
      try {
        connection.commit();
        console.printMessage("Commit completed", true);
      } catch (SQLException sqe) {
        console.printError(sqe, false);
      }
    }
  }

  void rollback() {
    if (connection == null) {
      console.printWarning(NOT_CONNECTED_MESSAGE, true);
    } else {
      try {
        connection.rollback();
        console.printMessage("Transaction rolled back", true);
      } catch (SQLException sqe) {
        console.printError(sqe, false);
      }
    }
  }

  /**
   * Returns true when execution succeeds, and false when not connected or on an SQLException. Only
   * the first result of execute is examined.
   */
  @SecurityReview(
      issue = "89:portal-sql-injection",
      date = "2021-03-30",
      reviewer = "jsmith")
  boolean executeStatement(String sql, boolean show) {
    if (connection == null) {
      console.printWarning(NOT_CONNECTED_MESSAGE, true);
      return false;
    }

    try {
      boolean returnCode = statement.execute(sql);
      if (returnCode) {
        // Got a result set.
        try (ResultSet rs = statement.getResultSet()) {
          if (show) {
            console.printResultSet(rs);
          } else {
            // Drain the result set.
            while (rs.next()) {}
          }
        }
      } else {
        // Got an update count.
        int updateCount = statement.getUpdateCount();
        // JDBC uses -1 for "no update count", so nothing is printed in that case.
        if (updateCount > -1) {
          console.printMessage("Update count = " + updateCount, true);
        }
      }
      return true;
    } catch (SQLException sqe) {
      console.printError(sqe, false);
      return false;
    }
  }

  /**
   * A null pattern becomes "%" on the query path and is passed as null to getSchemas, which JDBC
   * treats as no filtering; either way it matches every schema.
   */
  void listSchemas(String schemaPattern) {
    if (connection == null) {
      console.printWarning(NOT_CONNECTED_MESSAGE, true);
    } else {
      if (restEventsAvailable) {
        runPreparedQuery(SCHEMAS_QUERY, new String[] {schemaPattern});
      } else {
        try {
          try (ResultSet rs = connection.getMetaData().getSchemas(null, schemaPattern)) {
            ColumnTypes.showGrid(console.getOutput(), rs, true);
          }
        } catch (SQLException sqe) {
          console.printError(sqe, false);
        }
      }
    }
  }

  void listTables(String schemaPattern, String tableNamePattern) {
    if (connection == null) {
      console.printWarning(NOT_CONNECTED_MESSAGE, true);
    } else {
      if (restEventsAvailable) {
        runPreparedQuery(TABLES_QUERY, new String[] {schemaPattern, tableNamePattern});
      } else {
        try {
          try (ResultSet rs =
              connection.getMetaData().getTables(null, schemaPattern, tableNamePattern, null)) {
            ColumnTypes.showGrid(console.getOutput(), rs, true);
          }
        } catch (SQLException sqe) {
          console.printError(sqe, false);
        }
      }
    }
  }

  void listColumns(String schemaPattern, String tableNamePattern, String columnNamePattern) {
    if (connection == null) {
      console.printWarning(NOT_CONNECTED_MESSAGE, true);
    } else {
      if (restEventsAvailable) {
        runPreparedQuery(
            COLUMNS_QUERY, new String[] {schemaPattern, tableNamePattern, columnNamePattern});
      } else {
        try {
          try (ResultSet rs =
              connection
                  .getMetaData()
                  .getColumns(null, schemaPattern, tableNamePattern, columnNamePattern)) {
            ColumnTypes.showGrid(console.getOutput(), rs, true);
          }
        } catch (SQLException sqe) {
          console.printError(sqe, false);
        }
      }
    }
  }

  /**
   * Binds args to the placeholders by position starting at 1, and a null arg becomes "%" so it
   * matches any value. The array length must equal the query's placeholder count, and connection
   * must be non-null, which each caller checks first.
   */
  @SecurityReview(issue = "89:generated-sql", date = "2024-07-01", reviewer = "jsmith")
  void runPreparedQuery(String query, String[] args) {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      pstmt = connection.prepareStatement(query);
      for (int i = 0; i < args.length; i++) {
        String arg = args[i];
        pstmt.setString(i + 1, arg == null ? "%" : arg);
      }
      rs = pstmt.executeQuery();
      ColumnTypes.showGrid(console.getOutput(), rs, true);
    } catch (SQLException sqe) {
      console.printError(sqe, false);
    } finally {
      // Both are closed in finally, so they are released whether the query succeeded or failed.
      ConnectionUtils.closeQuietly(rs);
      ConnectionUtils.closeQuietly(pstmt);
    }
  }
}
