package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

/**
 * Base class for queries without an inner query.
 */
public abstract class LeafQuery extends QueryNode {

  static String footprint = "$Revision$";

  protected LeafQuery(int kind) {
    super(kind);
  }

  @Override
  public boolean isComposite() {
    return true;
  }
}
