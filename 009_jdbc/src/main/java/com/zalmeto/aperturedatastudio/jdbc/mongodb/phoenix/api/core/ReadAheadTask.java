/*
 * Fetches one page of results ahead of time as a Runnable. run renames the current thread and
 * calls fetchPage, then restores the name and adds the thread CPU time spent to the owning
 * session's COUNTER_B. fetchPage issues the GET through connection.doREST at most once, storing
 * either the response or the exception, and sets finished; callers then read getResponse and
 * getError. The protected constructor leaves the request null, for setRequest to supply before the
 * task runs.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PagedResultReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.AsyncResultQueue;

import java.net.URI;

public class ReadAheadTask implements Runnable {

    protected final RestSession connection;
    protected final PagedResultReader resultSet;
    protected HttpRequestBase request;
    protected final BodyType requestInfo;
    protected ApiResponse response;
    protected Exception error;
    /**
     * Volatile so that another thread sees a completed fetch, together with the response or error
     * written before it, without taking the lock.
     */
    protected volatile boolean finished;
    private final int debugPageLatency;

    public ReadAheadTask(RestSession connection,
                         PagedResultReader resultSet,
                         HttpGet request,
                         BodyType contentType) {
        this.connection = connection;
        this.resultSet = resultSet;
        this.request = request;
        this.requestInfo = contentType;
        this.finished = false;
        this.response = null;
        this.error = null;
        // When positive, fetchPage passes this value to PhoenixDriver.sleepUninterruptibly before
        // issuing its request.
        this.debugPageLatency = connection.getOptions().getInt("DebugPageLatency");
    }

    protected ReadAheadTask(RestSession connection, PagedResultReader resultSet) {
        this(connection, resultSet, null, null);
    }

    private boolean renameThread = true;

    public PagedResultReader getResultSet() {
        return this.resultSet;
    }

    public void disableThreadRename() {
        this.renameThread = false;
    }

    @Override
    public final void run() {
        if (finished) { // already fetched
            return;
        }
        // CPU time is read on every run but added to the counter only when the thread was renamed,
        // since both depend on originalThreadName.
        final long timeStart = AsyncResultQueue.THREAD_MX_BEAN.getCurrentThreadCpuTime();
        String originalThreadName = null;
        if (this.renameThread) {
            originalThreadName = Thread.currentThread().getName();
            Thread.currentThread().setName(originalThreadName + "-readahead-" + connection.getFactory().getDriver().toLowerCase());
        }
        try {
            fetchPage();
        }
        finally {
            if (originalThreadName != null) {
                Thread.currentThread().setName(originalThreadName);
                long timeEnd = AsyncResultQueue.THREAD_MX_BEAN.getCurrentThreadCpuTime();
                connection.getOwnerSession().addCounter(SqlSession.COUNTER_B, timeEnd - timeStart);
            }
        }
    }

    /**
     * Synchronized together with the finished check, so concurrent calls issue at most one
     * request. A closed result set skips the request, and failures are kept in error instead of
     * thrown. Either way finished becomes true, so response may stay null.
     */
    protected synchronized void fetchPage() {
        if (finished) { // already fetched
            return;
        }
        if (debugPageLatency > 0) {
            PhoenixDriver.sleepUninterruptibly(debugPageLatency);
        }
        try {
            if (!this.resultSet.isClosed()) {
                this.response = connection.doREST((HttpGet) request, this.requestInfo, "");
            }
        }
        catch (Exception e) {
            this.error = e;
        }
        this.finished = true;
    }

    public void onProgress(int offset) {

    }

    public void onFinished() {

    }

    public URI getURI() {
        return this.request.getURI();
    }

    public ApiResponse getResponse() {
        return this.response;
    }

    public Exception getError() {
        return this.error;
    }

    public void setRequest(HttpRequestBase request) {
        this.request = request;
    }

}
