package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

import java.sql.PreparedStatement;

/** A prepared statement made through a connection handle. */
public class PreparedStatementWrapper extends StatementWrapper {
  public PreparedStatement preparedStatement;

  /** Made by name for the reflective creator; initPreparedWrapper sets it up. */
  public PreparedStatementWrapper() {
  }

  public PreparedStatementWrapper(BaseConnectionWrapper connectionWrapper, PreparedStatement statement) {
    initPreparedWrapper(connectionWrapper, statement);
  }

  public void initPreparedWrapper(BaseConnectionWrapper connectionWrapper, PreparedStatement statement) {
    initStatementWrapper(connectionWrapper, statement);
    this.preparedStatement = statement;
  }
}
