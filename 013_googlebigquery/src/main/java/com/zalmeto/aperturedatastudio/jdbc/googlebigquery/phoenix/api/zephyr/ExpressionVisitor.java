package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ConnectionConfig;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.DriverException;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.UrlBuilder;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.QueryExpression;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.QueryVisitor;

import java.util.LinkedList;
import java.util.List;

/**
* Base class for URL query expression interpreters.
*/
public abstract class ExpressionVisitor extends QueryVisitor
  {

  private static String footprint = "$Revision$";

  final protected RequestContext requestContext;

  /**
  * Constructor for {@code ExpressionVisitor}.
  * 
  * @param config the config
  */
  public ExpressionVisitor(final ConnectionConfig config)
    {
    super();
    // config must be a RequestContext; any other ConnectionConfig fails this cast.
    requestContext = (RequestContext) config;
    }

  /**
  * Add query to the query URL.
  * 
  * @param query      URL query builder object
  * @param expression the query
  * @throws DriverException
  */
  public abstract void applyExpression(final UrlBuilder query, final QueryExpression expression) throws DriverException;

  /**
  * Return a list of url query builder objects; the default returns the input query with the expression applied.
  * 
  * @param inputQuery  base URL query
  * @param readRequest OT read request object
  * @param expression  OT query expression
  * @return one or more URL query server requests
  * @throws DriverException
  */
  public List<UrlBuilder> expandExpression(final UrlBuilder inputQuery, final PagedQuery readRequest,
        final QueryExpression expression) throws DriverException
    {
    // The default applies the expression to inputQuery itself and returns a one-element list
    // holding that same builder. Subclasses may return several URLs, which PagedQuery walks
    // through next().
    final List<UrlBuilder> queries = new LinkedList<>();
    applyExpression(inputQuery, expression);
    queries.add(inputQuery);
    return queries;
    }
  }
