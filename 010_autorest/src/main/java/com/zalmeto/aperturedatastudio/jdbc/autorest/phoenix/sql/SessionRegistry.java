package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.sql;

/**
 * The session of the connection the current thread works for, so that SQL routines run by the
 * engine reach it.
 */
public final class SessionRegistry
{
    private static final ThreadLocal<SessionRegistry> CURRENT = new ThreadLocal<>();

    private final Object session;

    private SessionRegistry(Object session)
    {
        this.session = session;
    }

    public static void bind(Object session)
    {
        CURRENT.set(new SessionRegistry(session));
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
