package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

/**
 * Counts the web service calls of a session against the limit its WSCallLimit option sets (0 or
 * unset: no limit).
 */
public class CallGovernor
{
    private final int limit;
    private int calls;

    public CallGovernor(int limit)
    {
        this.limit = limit;
    }

    public synchronized void registerCall()
    {
        calls++;
    }

    public synchronized int getCallCount()
    {
        return calls;
    }

    /** True once the calls made reach the limit. */
    public synchronized boolean isLimitReached()
    {
        return limit > 0 && calls >= limit;
    }
}
