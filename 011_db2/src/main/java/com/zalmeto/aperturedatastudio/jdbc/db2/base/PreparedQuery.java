package com.zalmeto.aperturedatastudio.jdbc.db2.base;

/** The SQL text of a statement and its parse. */
public class PreparedQuery {
  public final String sql;
  public final SqlStatement sqlStatement;

  public PreparedQuery(String sql, SqlStatement sqlStatement) {
    this.sql = sql;
    this.sqlStatement = sqlStatement;
  }
}
