/*
 * Wraps an inner query as a grouping node of kind 32 with a fixed width.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

/**
 * Wraps a query to group its results.
 */
public class GroupQuery extends DelegatingQuery {

  static String footprint = "$Revision$";

  public GroupQuery(QueryNode inner) {
    super(32, inner);
  }

  @Override
  public int getWidth() {
    // Fixed width of 50, replacing DelegatingQuery's pass-through of the inner query's width.
    return 50;
  }

  @Override
  public void accept(QueryVisitor visitor) throws SqlException {
    visitor.accept(this);
  }

  @Override
  public QueryNode copy() {
    // Copies deep-copy the inner query.
    return new GroupQuery(getInner().copy());
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
