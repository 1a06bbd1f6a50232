package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

import java.sql.CallableStatement;

/** A callable statement made through a connection handle. */
public class CallableStatementWrapper extends PreparedStatementWrapper {
  public CallableStatement callableStatement;

  /** Made by name for the reflective creator; initCallableWrapper sets it up. */
  public CallableStatementWrapper() {
  }

  public CallableStatementWrapper(BaseConnectionWrapper connectionWrapper, CallableStatement statement) {
    initCallableWrapper(connectionWrapper, statement);
  }

  public void initCallableWrapper(BaseConnectionWrapper connectionWrapper, CallableStatement statement) {
    initPreparedWrapper(connectionWrapper, statement);
    this.callableStatement = statement;
  }
}
