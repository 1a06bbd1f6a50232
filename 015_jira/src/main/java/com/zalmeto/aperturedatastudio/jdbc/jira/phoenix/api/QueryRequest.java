package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import java.net.URI;

/**
 * One request of a result set, on a URI given as text.
 */
public class QueryRequest extends HandlerConfig
{
    public QueryRequest(CharSequence uri)
    {
        super(URI.create(uri.toString()));
    }

    protected QueryRequest(QueryRequest other)
    {
        super(other);
    }

    @Override
    public HandlerConfig duplicate()
    {
        return new QueryRequest(this);
    }
}
