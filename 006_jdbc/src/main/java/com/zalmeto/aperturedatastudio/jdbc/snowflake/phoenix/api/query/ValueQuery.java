package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;

/**
 * Leaf query holding a single value.
 */
public class ValueQuery extends LeafQuery {

  static String footprint = "$Revision$";

  /**
   * The value of the query.
   */
  private Object value;

  /**
   * Constructs a ValueQuery for a value.
   *
   * @param value the value wanted for this query
   */
  public ValueQuery(Object value) {
    // Kind 36. The value is stored as given, null included.
    super(36);
    this.value = value;
  }

  @Override
  public Column getColumn() {
    return null;
  }

  @Override
  public void accept(QueryVisitor visitor) throws PhoenixException {
    visitor.accept(this);
  }

  @Override
  public int getWidth() {
    return 1;
  }

  @Override
  public QueryNode copy() {
    // The copy shares the value object. clone goes through here, so it never throws.
    return new ValueQuery(value);
  }

  public Object getValue() {
    return value;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
