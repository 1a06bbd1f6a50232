package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

/** A prepared CALL of a stored procedure. */
public class CallableStatementImpl extends BasePreparedStatement {

  /** Made by name for the reflective creator; initCallableStatement sets it up. */
  public CallableStatementImpl() {
  }

  public CallableStatementImpl(BaseConnection connection, String sql, int resultSetType, int resultSetConcurrency,
      int resultSetHoldability) throws SQLException {
    initCallableStatement(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  public void initCallableStatement(BaseConnection connection, String sql, int resultSetType,
      int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    initPreparedStatement(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability, true,
        null, null);
  }
}
