/*
 * Exposes a node whose result is an array of values read from a ValueReader, wrapped around an
 * inner query. The fetch methods pass the adapter straight to that reader. When BindingVisitor
 * visits this node, it wraps the inner query in a ColumnSetQuery.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

/**
 * Query that returns an array of values.
 */
public class ArrayQuery extends DelegatingQuery {

  static String footprint = "$Revision$";

  /**
   * Shared with copies; copy() deep-copies only the inner query.
   */
  private ValueReader source;

  public ArrayQuery(QueryNode inner, ValueReader source) {
    super(30, inner);
    this.source = source;
  }

  @Override
  public int getWidth() {
    // Fixed width, ignoring the inner query's width.
    return 20;
  }

  public Object[] fetch(AbstractPhoenixAdapter reader, ColumnType format)
      throws SqlException {
    return source.readValues(reader, format);
  }

  public Object[] fetchAll(AbstractPhoenixAdapter reader)
      throws SqlException {
    return source.readAll(reader);
  }

  @Override
  public void accept(QueryVisitor visitor) throws SqlException {
    visitor.accept(this);
  }

  @Override
  public QueryNode copy() {
    return new ArrayQuery(getInner().copy(), source);
  }

  @Override
  public boolean matches(AbstractPhoenixAdapter reader) {
    // Matches only when the reader gives back no array, or the array's first element is null; any
    // other result does not match.
    Object[] objects = fetchAll(reader);
    if (objects == null) {
      return true;
    }
    if (objects[0] == null) {
      return true;
    }
    return false;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
