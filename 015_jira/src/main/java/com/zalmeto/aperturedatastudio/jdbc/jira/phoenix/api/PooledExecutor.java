package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

/** What a RequestPool keeps for a session: the object that runs the session's requests. */
public abstract class PooledExecutor
{
    protected final Request request;

    protected PooledExecutor(Request request)
    {
        this.request = request;
    }

    public Request getRequest()
    {
        return request;
    }
}
