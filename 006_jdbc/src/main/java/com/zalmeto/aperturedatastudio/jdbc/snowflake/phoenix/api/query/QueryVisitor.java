/*
 * Double dispatch over query nodes: each node's accept(QueryVisitor) calls visitor.accept(this),
 * and the overload chosen follows the node's static type. Every overload must be implemented
 * except ValueQuery's.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;

/**
 * Visitor over the nodes of a query.
 */
public abstract class QueryVisitor {

  static String footprint = "$Revision$";

  /**
   * CompositeNode and CompositeQuery are separate overloads; a visitor must handle each one.
   */
  public abstract void accept(CompositeNode query) throws PhoenixException;

  public abstract void accept(CompositeQuery query) throws PhoenixException;

  public abstract void accept(FilterQuery query) throws PhoenixException;

  public abstract void accept(ArrayQuery query) throws PhoenixException;

  public abstract void accept(SortQuery query) throws PhoenixException;

  public abstract void accept(GroupQuery query) throws PhoenixException;

  public abstract void accept(NegatedQuery query) throws PhoenixException;

  public abstract void accept(ColumnSetQuery query) throws PhoenixException;

  public abstract void accept(MetadataQuery query) throws PhoenixException;

  public abstract void accept(TypedValue query) throws PhoenixException;

  /**
   * Default does nothing, so subclasses may ignore ValueQuery leaves.
   */
  public void accept(ValueQuery query) throws PhoenixException {
  }

}
