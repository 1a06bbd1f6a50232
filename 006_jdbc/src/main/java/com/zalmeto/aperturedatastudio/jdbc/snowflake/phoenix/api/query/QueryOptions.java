package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;

/**
 * Options attached to a column of a query.
 */
public class QueryOptions {

  /**
   * The column the options refer to.
   */
  private final Column metadata;

  /**
   * Column name, used when no column metadata is given.
   */
  private final String name;

  private final boolean ordered;

  private final boolean distinct;

  /**
   * @param metadata the column
   * @param ordered  ordered flag
   * @param distinct distinct flag
   */
  public QueryOptions(Column metadata, boolean ordered, boolean distinct) {
    // With this constructor the name stays null, and the Column identifies the target.
    this(metadata, null, ordered, distinct);
  }

  /**
   * @param name     the column name
   * @param ordered  ordered flag
   */
  public QueryOptions(String name, boolean ordered) {
    // With this constructor the column metadata is null and distinct is always false.
    this(null, name, ordered, false);
  }

  /**
   * @param metadata the column
   * @param name     the column name
   * @param ordered  ordered flag
   * @param distinct distinct flag
   */
  private QueryOptions(Column metadata, String name, boolean ordered, boolean distinct) {
    this.metadata = metadata;
    this.ordered = ordered;
    this.name = name;
    this.distinct = distinct;
  }

  /**
   * @return a copy of these options
   */
  public QueryOptions copy() {
    // The copy shares the same Column instance, and the flags are copied.
    return new QueryOptions(metadata, name, ordered, distinct);
  }

  public QueryOptions(Column m) {
    // Neither ordered nor distinct, and no name.
    this(m, null, false, false);
  }

  public Column getMetadata() {
    return metadata;
  }

  public String getName() {
    return name;
  }

  public boolean isOrdered() {
    return ordered;
  }

  public boolean isDistinct() {
    return distinct;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // clone delegates to copy, so it never throws CloneNotSupportedException.
    return copy();
  }
}
