/*
 * Holds several child queries in the inherited item list and reports their average width.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

/**
 * A query with a list of items, built from two queries.
 */
public class CompositeQuery extends ListNode {

  static String footprint = "$Revision$";

  public CompositeQuery(QueryNode a, QueryNode b) {
    super(29);
    addItem(a);
    addItem(b);
  }

  /**
   * Starts with no items so copy() can fill it through copyItemsTo.
   */
  private CompositeQuery() {
    super(29);
  }

  @Override
  public void accept(QueryVisitor visitor) throws SqlException {
    visitor.accept(this);
  }

  @Override
  public int getWidth() {
    int ret = 0;
    // Integer average: children of width 20 and 1 give 21 / 2 = 10. A zero sum skips the division,
    // so an empty list returns 0 instead of dividing by zero.
    for (int i = 0; i < items.size(); i++) {
      ret += items.get(i).getWidth();
    }
    if (ret != 0) {
      ret /= items.size();
    }
    return ret;
  }

  @Override
  public Column getColumn() {
    // Returns no column, unlike wrappers, which pass through their inner query's column.
    return null;
  }

  @Override
  public QueryNode copy() {
    CompositeQuery queryNode = new CompositeQuery();
    copyItemsTo(queryNode);
    return queryNode;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
