/*
 * Wraps an inner query as a negation of kind 20 whose width comes from the inner query.
 * BindingVisitor visits the inner query directly instead of wrapping it, so binding reaches the
 * negated node.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

/**
 * Negation of a query.
 */
public class NegatedQuery extends DelegatingQuery {

  static String footprint = "$Revision$";

  public NegatedQuery(QueryNode inner) {
    super(20, inner);
  }

  @Override
  public boolean isComposite() {
    return false;
  }

  @Override
  public void accept(QueryVisitor visitor) throws SqlException {
    visitor.accept(this);
  }

  @Override
  public QueryNode copy() {
    // Copies deep-copy the inner query.
    return new NegatedQuery(getInner().copy());
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
