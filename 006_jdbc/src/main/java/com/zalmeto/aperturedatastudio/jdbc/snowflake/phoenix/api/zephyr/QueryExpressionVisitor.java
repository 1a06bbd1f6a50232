package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.UriBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryVisitor;

import java.util.LinkedList;
import java.util.List;

/**
 * Base visitor that applies a query predicate to a request URL.
 */
public abstract class QueryExpressionVisitor extends QueryVisitor
{
    @SuppressWarnings("unused") private static String footprint = "$Revision$";

    protected final CloudConnection context;

    /**
     * Creates a new visitor.
     *
     * @param context the current connection context
     */
    public QueryExpressionVisitor(AbstractPhoenixSession context)
    {
        // The context must be a CloudConnection. Construction fails on this cast otherwise.
        this.context = (CloudConnection) context;
    }

    /**
     * Evaluates this expression.
     *
     * @param uri     the current producer
     * @param element the node to evaluate
     * @throws PhoenixException a SQL error
     */
    public abstract void visit(UriBuilder uri, QueryNode element) throws PhoenixException;

    /**
     * Evaluates this expression against the URL and returns the URLs to request. This implementation returns the given URL only.
     *
     * @param uri     the original URL
     * @param request the current request
     * @param element the SQL query expression
     * @return the list of matching URLs
     * @throws PhoenixException a SQL error
     */
    public List<UriBuilder> expand(UriBuilder uri, PageRequest request, QueryNode element) throws PhoenixException
    {
        // The default visits the given URL, which may change it in place, and returns that same
        // URL as the only entry. Overriding expand is the way to return several URLs for one
        // predicate.
        List<UriBuilder> result = new LinkedList<>();
        visit(uri, element);

        result.add(uri);

        return result;
    }
}
