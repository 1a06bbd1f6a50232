package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

/**
 * What a statement is executing: the parameters of the current execution and the rows of a batch.
 */
public class StatementExecutor {

  public ParameterSet currentParameters;
  private final BaseStatement statement;

  StatementExecutor(BaseStatement statement) {
    this.statement = statement;
  }

  public int getBatchCount() {
    return statement.batchParams == null ? 0 : statement.batchParams.size();
  }
}
