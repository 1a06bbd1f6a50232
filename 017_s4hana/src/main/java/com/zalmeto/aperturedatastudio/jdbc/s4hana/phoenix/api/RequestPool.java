package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api;

import java.util.ArrayDeque;
import java.util.Deque;

/** Keeps the requests (server connections) that sessions have released, for reuse. */
public abstract class RequestPool {
    private final Deque<Object> idle = new ArrayDeque<>();

    /** @return an idle request, or a new one opened for the session. */
    public synchronized Object acquire(Session session) {
        Object request = idle.poll();
        return request != null ? request : openRequest(session);
    }

    public synchronized void release(Object request) {
        idle.push(request);
    }

    protected abstract Object openRequest(Session session);
}
