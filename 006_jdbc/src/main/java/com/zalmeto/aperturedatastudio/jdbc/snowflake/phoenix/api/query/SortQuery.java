/*
 * Wraps an inner query as a sorting node of kind 31 with a fixed width.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

/**
 * Wraps a query to sort its results.
 */
public class SortQuery extends DelegatingQuery {

  static String footprint = "$Revision$";

  public SortQuery(QueryNode inner) {
    super(31, inner);
  }

  @Override
  public int getWidth() {
    // Fixed width of 50, replacing the inner query's width.
    return 50;
  }

  @Override
  public void accept(QueryVisitor visitor) throws SqlException {
    visitor.accept(this);
  }

  @Override
  public QueryNode copy() {
    // Copies deep-copy the inner query.
    return new SortQuery(getInner().copy());
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
