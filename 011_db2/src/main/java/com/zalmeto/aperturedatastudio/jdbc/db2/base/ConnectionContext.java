package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

/**
 * The session a connection's statements are parsed and described in: state is 1 once the session
 * has ended; facts of the server's catalog come from the product's ClientContext.
 */
public class ConnectionContext {
  public int state;
  public final BaseExceptions exceptions;
  private final BaseConnection connection;

  public ConnectionContext(BaseConnection connection) {
    this.connection = connection;
    this.exceptions = connection.exceptions;
  }

  /** Whether the server generates the column's value (an identity or otherwise generated column). */
  public boolean resolveDefault(String table, String column) throws SQLException {
    if (table == null || column == null)
      return false;
    return connection.clientContext.isGeneratedColumn(table, column);
  }
}
