package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

import java.sql.Statement;

/** The statement wrapper the wrapper creator makes. */
public class StatementWrapperImpl extends StatementWrapper {
  public StatementWrapperImpl(BaseConnectionWrapper connectionWrapper, Statement statement) {
    super(connectionWrapper, statement);
  }
}
