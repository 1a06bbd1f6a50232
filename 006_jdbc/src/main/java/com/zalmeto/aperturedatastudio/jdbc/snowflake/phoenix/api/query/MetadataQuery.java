package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

/**
 * Leaf query that refers to a single column.
 */
public class MetadataQuery extends LeafQuery {

  static String footprint = "$Revision$";

  /**
   * The column selected by the query.
   */
  private final Column column;

  /**
   * Constructs a MetadataQuery for a column.
   * @param column the subject of the query
   */
  public MetadataQuery(Column column) {
    // Kind code 34 is the same for every metadata query, so kind comparisons such as
    // FilterQuery.subsumes treat them alike.
    super(34);
    this.column = column;
  }

  @Override
  public Column getColumn() {
    return column;
  }

  @Override
  public void accept(QueryVisitor visitor) throws SqlException {
    visitor.accept(this);
  }

  @Override
  public int getWidth() {
    return 1;
  }

  @Override
  public QueryNode copy() {
    return new MetadataQuery(column);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
