package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

import java.sql.ResultSet;
import java.sql.SQLException;

/** A result set read through a connection handle, with the statement wrapper that made it, if any. */
public class ResultSetWrapper {
  public StatementWrapper statementWrapper;
  public ResultSet resultSet;
  public BaseConnectionWrapper connectionWrapper;

  /** Made by name for the reflective creators; one of the init methods sets it up. */
  public ResultSetWrapper() {
  }

  public ResultSetWrapper(StatementWrapper statementWrapper, ResultSet resultSet,
      BaseConnectionWrapper connectionWrapper) throws SQLException {
    initResultSetWrapper(statementWrapper, resultSet, connectionWrapper);
  }

  public ResultSetWrapper(ResultSet resultSet, BaseConnectionWrapper connectionWrapper) throws SQLException {
    initFromResultSet(resultSet, connectionWrapper);
  }

  public void initResultSetWrapper(StatementWrapper statementWrapper, ResultSet resultSet,
      BaseConnectionWrapper connectionWrapper) throws SQLException {
    this.statementWrapper = statementWrapper;
    this.resultSet = resultSet;
    this.connectionWrapper = connectionWrapper;
  }

  public void initFromResultSet(ResultSet resultSet, BaseConnectionWrapper connectionWrapper) throws SQLException {
    initResultSetWrapper(null, resultSet, connectionWrapper);
  }

  public void init(StatementWrapper statementWrapper, ResultSet resultSet,
      BaseConnectionWrapper connectionWrapper) throws SQLException {
    initResultSetWrapper(statementWrapper, resultSet, connectionWrapper);
  }

  public void init(ResultSet resultSet, BaseConnectionWrapper connectionWrapper) throws SQLException {
    initFromResultSet(resultSet, connectionWrapper);
  }
}
