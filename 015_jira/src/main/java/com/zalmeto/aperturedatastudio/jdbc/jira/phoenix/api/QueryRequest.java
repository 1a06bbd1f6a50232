package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import java.net.URI;

/**
 * One request of a result set, on a URI given as text.
 */
public class QueryRequest extends HandlerConfig
{
    private boolean parameterized;

    public QueryRequest(CharSequence uri)
    {
        super(URI.create(uri.toString()));
    }

    protected QueryRequest(HandlerConfig other)
    {
        super(other);
        if (other instanceof QueryRequest)
            this.parameterized = ((QueryRequest) other).parameterized;
    }

    protected QueryRequest(URI uri)
    {
        super(uri);
    }

    /** True when the request carries parameters taken from the query's conditions. */
    public boolean isParameterized()
    {
        return parameterized;
    }

    public void setParameterized(boolean parameterized)
    {
        this.parameterized = parameterized;
    }

    @Override
    public HandlerConfig duplicate()
    {
        return new QueryRequest(this);
    }
}
