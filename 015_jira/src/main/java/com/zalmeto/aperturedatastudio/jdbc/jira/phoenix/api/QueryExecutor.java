package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

/**
 * Runs the requests of a session's scans: one execute per request, between beforeExecute and
 * afterExecute around the session's use of it.
 */
public abstract class QueryExecutor extends PooledExecutor
{
    protected QueryExecutor(Request request)
    {
        super(request);
    }

    public abstract void beforeExecute(Request request);

    public abstract void afterExecute(Request request);

    /** Sends the scan's next request; the results are left in the scan state. */
    public abstract ExecutionResult execute(Request request, ScanState scanState);
}
