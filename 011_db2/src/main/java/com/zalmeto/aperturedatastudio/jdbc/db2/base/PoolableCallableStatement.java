package com.zalmeto.aperturedatastudio.jdbc.db2.base;

/** A callable statement given out through a pooled connection's logical handle. */
public class PoolableCallableStatement {
  public CallableStatementImpl statement;
  public LogicalConnection logicalConnection;

  /** Made by name for the reflective creator; initPoolableCallable sets it up. */
  public PoolableCallableStatement() {
  }

  public PoolableCallableStatement(CallableStatementImpl statement, LogicalConnection logicalConnection) {
    initPoolableCallable(statement, logicalConnection);
  }

  public void initPoolableCallable(CallableStatementImpl statement, LogicalConnection logicalConnection) {
    this.statement = statement;
    this.logicalConnection = logicalConnection;
  }
}
