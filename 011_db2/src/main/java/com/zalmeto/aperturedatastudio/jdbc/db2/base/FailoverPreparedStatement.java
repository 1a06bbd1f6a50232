package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

/** The prepared statement made on a connection with a failover mode. */
public class FailoverPreparedStatement extends BasePreparedStatement {
  public FailoverPreparedStatement(BaseConnection conn, String sql, int type, int concurrency, int holdability,
      boolean isCall, ColumnSet columnSet, String[] columnNames) throws SQLException {
    super(conn, sql, type, concurrency, holdability, isCall, columnSet, columnNames);
  }
}
