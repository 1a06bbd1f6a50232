package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import java.util.IdentityHashMap;
import java.util.Map;

/** Keeps one executor per session: made on the first acquire, released when the session is. */
public abstract class RequestPool
{
    private final Map<Request, PooledExecutor> executors = new IdentityHashMap<>();

    public synchronized PooledExecutor acquire(Request request)
    {
        PooledExecutor e = executors.get(request);
        if (e == null)
        {
            e = createPooled(request);
            executors.put(request, e);
        }
        return e;
    }

    public synchronized void release(Request request)
    {
        if (executors.remove(request) != null)
            releasePooled(request);
    }

    protected abstract PooledExecutor createPooled(Request request);

    protected abstract void releasePooled(Request request);
}
