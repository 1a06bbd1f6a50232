/*
 * Base for visitors that turn a query filter into request URIs. The connection is kept as a
 * ZephyrConnection, and subclasses write the filter into a UriBuilder.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.UriBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryVisitor;

import java.util.LinkedList;
import java.util.List;

public abstract class ExpressionVisitor extends QueryVisitor {
    private static String footprint = "$Revision$";

    protected final ZephyrConnection context;
    
    public ExpressionVisitor(RestSession cnn) {
        context = (ZephyrConnection)cnn;
    }
    
    public abstract void visitExpression(UriBuilder uri, QueryNode where) throws PhoenixException;
    
    /**
     * The default expansion applies the filter to base in place and returns it as the only URI.
     * SearchQuery.init stores the returned list as the URIs it steps through.
     */
    public List<UriBuilder> expandExpression(UriBuilder base, SearchQuery query, QueryNode node) throws PhoenixException {
        List<UriBuilder> result = new LinkedList<>();
        visitExpression(base, node);
        result.add(base);
        return result;
    }
}
