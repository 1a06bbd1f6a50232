package com.zalmeto.aperturedatastudio.jdbc.db2.base;

/** A prepared statement given out through a pooled connection's logical handle. */
public class PoolablePreparedStatement {
  public BasePreparedStatement statement;
  public LogicalConnection logicalConnection;

  /** Made by name for the reflective creator; initPoolablePrepared sets it up. */
  public PoolablePreparedStatement() {
  }

  public PoolablePreparedStatement(BasePreparedStatement statement, LogicalConnection logicalConnection) {
    initPoolablePrepared(statement, logicalConnection);
  }

  public void initPoolablePrepared(BasePreparedStatement statement, LogicalConnection logicalConnection) {
    this.statement = statement;
    this.logicalConnection = logicalConnection;
  }
}
