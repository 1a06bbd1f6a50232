package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

import java.sql.ResultSet;
import java.sql.SQLException;

/** The result set wrapper the wrapper creator makes. */
public class ResultSetWrapperImpl extends ResultSetWrapper {
  public ResultSetWrapperImpl(StatementWrapper statementWrapper, ResultSet resultSet,
      BaseConnectionWrapper connectionWrapper) throws SQLException {
    super(statementWrapper, resultSet, connectionWrapper);
  }

  public ResultSetWrapperImpl(ResultSet resultSet, BaseConnectionWrapper connectionWrapper) throws SQLException {
    super(resultSet, connectionWrapper);
  }
}
