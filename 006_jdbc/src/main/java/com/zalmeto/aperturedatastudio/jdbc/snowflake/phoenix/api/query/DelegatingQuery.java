package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.JoinRelation;

/**
 * Base class for query wrappers.
 */
public abstract class DelegatingQuery extends QueryNode {

  static String footprint = "$Revision$";

  /**
   * The wrapped inner query.
   */
  private QueryNode inner;

  /**
   * Creates a DelegatingQuery.
   *
   * @param queryType the integer query type (see QueryNode)
   * @param inner the inner query
   */
  public DelegatingQuery(int queryType, QueryNode inner) {
    super(queryType);
    this.inner = inner;
  }

  @Override
  public int getWidth() {
    // inner must be non-null, because width and column both dereference it.
    return inner.getWidth();
  }

  @Override
  public boolean isComposite() {
    return false;
  }

  public QueryNode getInner() {
    return inner;
  }

  @Override
  public Column getColumn() {
    return inner.getColumn();
  }

  /**
   * Wraps the inner query in a ColumnSetQuery carrying the given metadata.
   */
  void wrapColumns(JoinRelation spec) {
    inner = new ColumnSetQuery(inner, spec);
  }
}
