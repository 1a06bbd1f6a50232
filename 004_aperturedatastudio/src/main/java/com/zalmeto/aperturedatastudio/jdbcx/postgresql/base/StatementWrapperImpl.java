package com.zalmeto.aperturedatastudio.jdbcx.postgresql.base;

import java.sql.Statement;

/**
 * The plain statement wrapper.
 */
public class StatementWrapperImpl implements StatementWrapper {

  protected Statement statement;
  protected BaseConnectionWrapper connWrap;

  public StatementWrapperImpl() {
  }

  public StatementWrapperImpl(BaseConnectionWrapper connWrap, Statement statement) {
    init(connWrap, statement);
  }

  @Override
  public void init(BaseConnectionWrapper connWrap, Statement statement) {
    this.connWrap = connWrap;
    this.statement = statement;
  }
}
