package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.sql;

/**
 * The session of the connection whose call the current thread is running, so that SQL routines run
 * by the engine reach it: a connection binds its session for each call and restores the one bound
 * before when the call returns.
 */
public final class SessionRegistry
{
    private static final ThreadLocal<SessionRegistry> CURRENT = new ThreadLocal<>();

    private final Object session;

    private SessionRegistry(Object session)
    {
        this.session = session;
    }

    /**
     * Binds the session to this thread; returns the binding it replaces, for restore.
     */
    public static SessionRegistry bind(Object session)
    {
        SessionRegistry previous = CURRENT.get();
        CURRENT.set(new SessionRegistry(session));
        return previous;
    }

    public static void restore(SessionRegistry previous)
    {
        CURRENT.set(previous);
    }

    /**
     * Throws IllegalStateException when no session is bound to this thread.
     */
    public static SessionRegistry current()
    {
        SessionRegistry r = CURRENT.get();
        if (r == null)
        {
            throw new IllegalStateException("no session bound to this thread");
        }
        return r;
    }

    public Object getSession()
    {
        return session;
    }
}
