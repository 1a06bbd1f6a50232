package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

/** The statement made on a connection with a failover mode. */
public class FailoverStatement extends StatementImpl {
  public FailoverStatement(BaseConnection connection, int resultSetType, int resultSetConcurrency,
      int resultSetHoldability) throws SQLException {
    super(connection, resultSetType, resultSetConcurrency, resultSetHoldability);
  }
}
