package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.JoinRelation;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

/**
 * Binds table metadata to the nodes of a query.
 */
public class BindingVisitor extends QueryVisitor {

  static String footprint = "$Revision$";

  /**
   * Context information about the columns found in a query.
   */
  private JoinRelation metadata;

  /**
   *
   * @param spec metadata about the tables in a query.
   */
  public BindingVisitor(JoinRelation spec) {
    // The same spec is attached to every node this visitor wraps.
    this.metadata = spec;
  }

  /**
   * Calls the appropriate method of this visitor on node, and then returns
   * the node.
   *
   * @param query a query node that has been visited by this visitor
   * @return the node in question
   * @throws SqlException if accepting the query throws an exception.
   */
  public QueryNode visitNode(QueryNode query) throws SqlException {
    // A null query is returned as null without being visited.
    if (query == null) {
      return null;
    }
    query.accept(this);
    return query;
  }

  @Override
  public void accept(CompositeNode query) throws SqlException {
    // Children are visited in item order.
    for (int i = 0; i < query.getItemCount(); i++) {
      query.getItem(i).accept(this);
    }
  }

  /**
   * @param query a composite query visited by this visitor
   * @throws SqlException if accepting a child query throws an exception
   */
  @Override
  public void accept(CompositeQuery query) throws SqlException {
    for (int i = 0; i < query.getItemCount(); i++) {
      query.getItem(i).accept(this);
    }
  }

  /**
   * Wraps the filter's inner query in a ColumnSetQuery.
   *
   * @param query a filter query to visit
   */
  @Override
  public void accept(FilterQuery query) throws SqlException {
    // Only the direct inner query is wrapped. The visitor does not descend, so deeper nodes stay
    // unbound. Visiting the same filter twice adds a second wrapper.
    query.wrapColumns(metadata);
  }

  /**
   * @param query an array query to visit
   * @see #accept(FilterQuery)
   */
  @Override
  public void accept(ArrayQuery query) throws SqlException {
    query.wrapColumns(metadata);
  }

  /**
   * @param query a sort query to visit
   * @see #accept(FilterQuery)
   */
  @Override
  public void accept(SortQuery query) throws SqlException {
    query.wrapColumns(metadata);
  }

  /**
   * @param query a group query to visit
   * @see #accept(FilterQuery)
   */
  @Override
  public void accept(GroupQuery query) throws SqlException {
    query.wrapColumns(metadata);
  }

  @Override
  public void accept(NegatedQuery query) throws SqlException {
    // Negation is transparent. The inner node is visited as if it stood alone, and the
    // NegatedQuery itself gets no wrapper.
    query.getInner().accept(this);
  }

  /**
   * Do nothing.
   *
   * @param query a column set query to visit
   */
  @Override
  public void accept(ColumnSetQuery query) throws SqlException {
  }

  /**
   * Do nothing.
   *
   * @param query a metadata query
   */
  @Override
  public void accept(MetadataQuery query) throws SqlException {
  }

  /**
   * Wrap the columns in the value.
   *
   * @param query a standard value query
   */
  @Override
  public void accept(TypedValue query) throws SqlException {
    // TypedValue wraps its own columns. ValueQuery falls back to the inherited no-op and stays
    // unbound.
    query.wrapColumns(metadata);
  }
}
