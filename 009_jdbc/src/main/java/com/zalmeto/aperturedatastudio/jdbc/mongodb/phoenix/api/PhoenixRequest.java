package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The remote login that sessions of equal options share through the RequestPool: its options,
 * authenticator, HTTP context (cookies), authentication timestamp and web service counters. The
 * first session opened on it authenticates; the last one closed logs out.
 */
public abstract class PhoenixRequest {

    private static final AtomicLong nextId = new AtomicLong();

    private final long id = nextId.incrementAndGet();
    protected final LogBuilder logBuilder;
    private final DriverApiBase factory;
    private final String optionsString;
    private final Authenticator authenticationModel;
    private final HttpContext httpContext = new BasicHttpContext();
    private final Set<RestSession> openSessions = Collections.newSetFromMap(new IdentityHashMap<>());
    private long timestamp = System.currentTimeMillis();

    private int webServiceCallCount;
    private long webServiceFetchCount;
    private int webServiceOrderByCount;
    private int webServiceSkipCount;
    private int webServiceLimitCount;

    protected PhoenixRequest(RestSession session) {
        this.logBuilder = session.getLogBuilder();
        this.factory = session.getFactory();
        // Taken once, so later option changes of the session do not show in getOptionsString.
        this.optionsString = session.getOptions().toOptionsString();
        this.authenticationModel = session.getAuthenticationModel();
    }

    public abstract void authenticate(RestSession session);

    public abstract void logout(RestSession session);

    public abstract Shareable select(RestSession session, ResultMarker marker);

    public abstract Shareable delete(RestSession session, ResultMarker marker);

    public abstract Shareable update(RestSession session, ResultMarker marker);

    public abstract Shareable insert(RestSession session, ResultMarker marker);

    /** Fetches the next page of the result; a page fetch is a select. */
    public void execute(RestSession session, QueryResult result) {
        select(session, result);
    }

    public DriverApiBase getFactory() { return factory; }

    public long getId() { return id; }

    public LogBuilder getLogBuilder() { return logBuilder; }

    public String getOptionsString() { return optionsString; }

    public Authenticator getAuthenticationModel() { return authenticationModel; }

    public HttpContext getHttpContext() { return httpContext; }

    /** The session joins; the first session on the request authenticates it. */
    public synchronized void openSession(RestSession session) {
        if (openSessions.isEmpty()) {
            authenticate(session);
        }
        openSessions.add(session);
    }

    /** The session leaves; when the last one leaves, the request logs out. */
    public synchronized void closeSession(RestSession session) {
        if (openSessions.remove(session) && openSessions.isEmpty()) {
            logout(session);
        }
    }

    /** The time of the last authentication. */
    public synchronized long getTimestamp() { return timestamp; }

    /** Marks a new authentication: a later timestamp than any before, which it returns. */
    public synchronized long getNextTimestamp() {
        timestamp = Math.max(timestamp + 1, System.currentTimeMillis());
        return timestamp;
    }

    public synchronized int getWebServiceCallCount() { return webServiceCallCount; }

    /** Every call counts, also those made to learn a size. */
    public synchronized void incrementWebServiceCallCount(boolean internalToGetSize) { webServiceCallCount++; }

    public synchronized void setWebServiceCallCount(int count) { webServiceCallCount = count; }

    public synchronized long getWebServiceFetchCount() { return webServiceFetchCount; }

    public synchronized void addWebServiceFetchCount(long count) { webServiceFetchCount += count; }

    public synchronized void setWebServiceFetchCount(long count) { webServiceFetchCount = count; }

    public synchronized int getWebServiceOrderByCount() { return webServiceOrderByCount; }

    public synchronized void incrementWebServiceOrderByCount() { webServiceOrderByCount++; }

    public synchronized void decrementWebServiceOrderByCount() { webServiceOrderByCount--; }

    public synchronized void setWebServiceOrderByCount(int count) { webServiceOrderByCount = count; }

    public synchronized int getWebServiceSkipCount() { return webServiceSkipCount; }

    public synchronized void incrementWebServiceSkipCount() { webServiceSkipCount++; }

    public synchronized void decrementWebServiceSkipCount() { webServiceSkipCount--; }

    public synchronized void setWebServiceSkipCount(int count) { webServiceSkipCount = count; }

    public synchronized int getWebServiceLimitCount() { return webServiceLimitCount; }

    public synchronized void incrementWebServiceLimitCount() { webServiceLimitCount++; }

    public synchronized void decrementWebServiceLimitCount() { webServiceLimitCount--; }

    public synchronized void setWebServiceLimitCount(int count) { webServiceLimitCount = count; }
}
