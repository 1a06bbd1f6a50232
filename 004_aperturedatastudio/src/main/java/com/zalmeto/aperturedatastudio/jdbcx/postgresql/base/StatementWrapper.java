package com.zalmeto.aperturedatastudio.jdbcx.postgresql.base;

import java.sql.Statement;

/**
 * A statement seen through a logical connection.
 */
public interface StatementWrapper {

  void init(BaseConnectionWrapper connWrap, Statement statement);
}
