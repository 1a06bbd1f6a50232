package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

/** The result set of a statement on a connection with a failover mode. */
public class FailoverResultSet extends ResultSetImpl {
  public FailoverResultSet(StatementImpl statement, ColumnSet columnSet, ResultCursor cursor) throws SQLException {
    super(statement, columnSet, cursor);
  }
}
