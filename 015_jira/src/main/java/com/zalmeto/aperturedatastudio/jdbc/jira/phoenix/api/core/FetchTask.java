package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

/**
 * One fetch of a cursor. It may run on a background thread and then again on the caller's thread;
 * it fetches only once, and the second run waits for the first. An error is kept for the caller.
 */
public abstract class FetchTask implements Runnable
{
    private ManagedResource resource;
    private Throwable error;
    private boolean done;

    /** Called on the caller's thread before the task is run there. */
    public void prepare()
    {
    }

    @Override
    public final synchronized void run()
    {
        if (done)
            return;
        done = true;
        try
        {
            resource = fetch();
        }
        catch (Throwable t)
        {
            error = t;
        }
    }

    /** Sends the request and returns the response. */
    protected abstract ManagedResource fetch() throws Exception;

    /** Called on the caller's thread after a run without error. */
    public void finish()
    {
    }

    public ManagedResource getResource()
    {
        return resource;
    }

    public Throwable getError()
    {
        return error;
    }
}
