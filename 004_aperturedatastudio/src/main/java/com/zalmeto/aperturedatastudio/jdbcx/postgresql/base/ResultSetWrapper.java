package com.zalmeto.aperturedatastudio.jdbcx.postgresql.base;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A result set seen through a logical connection, with or without the statement that made it.
 */
public interface ResultSetWrapper {

  void init(StatementWrapper stmtWrap, ResultSet resultSet, BaseConnectionWrapper connWrap) throws SQLException;

  void init(ResultSet resultSet, BaseConnectionWrapper connWrap) throws SQLException;
}
