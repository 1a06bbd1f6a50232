package com.zalmeto.aperturedatastudio.jdbcx.postgresql.base;

import java.sql.ResultSet;

/**
 * The plain result set wrapper.
 */
public class ResultSetWrapperImpl implements ResultSetWrapper {

  protected StatementWrapper stmtWrap;
  protected ResultSet resultSet;
  protected BaseConnectionWrapper connWrap;

  public ResultSetWrapperImpl() {
  }

  public ResultSetWrapperImpl(StatementWrapper stmtWrap, ResultSet resultSet, BaseConnectionWrapper connWrap) {
    init(stmtWrap, resultSet, connWrap);
  }

  public ResultSetWrapperImpl(ResultSet resultSet, BaseConnectionWrapper connWrap) {
    init(resultSet, connWrap);
  }

  @Override
  public void init(StatementWrapper stmtWrap, ResultSet resultSet, BaseConnectionWrapper connWrap) {
    this.stmtWrap = stmtWrap;
    this.resultSet = resultSet;
    this.connWrap = connWrap;
  }

  @Override
  public void init(ResultSet resultSet, BaseConnectionWrapper connWrap) {
    init(null, resultSet, connWrap);
  }
}
