package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

import java.sql.Statement;

/** A statement made through a connection handle, with the handle it belongs to. */
public class StatementWrapper {
  public BaseConnectionWrapper connectionWrapper;
  public Statement statement;

  /** Made by name for the reflective creators; initStatementWrapper or init sets it up. */
  public StatementWrapper() {
  }

  public StatementWrapper(BaseConnectionWrapper connectionWrapper, Statement statement) {
    initStatementWrapper(connectionWrapper, statement);
  }

  public void initStatementWrapper(BaseConnectionWrapper connectionWrapper, Statement statement) {
    this.connectionWrapper = connectionWrapper;
    this.statement = statement;
  }

  public void init(BaseConnectionWrapper connectionWrapper, Statement statement) {
    initStatementWrapper(connectionWrapper, statement);
  }
}
