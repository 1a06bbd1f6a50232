package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.result;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.AsyncResultQueue;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.navigator.RowNavigator;

/** One query result: rows (a navigator), an error, or nothing. navigatorSource is 1 for a queued block, 0 otherwise. */
public class QueryResult {
    public static final QueryResult EMPTY = new QueryResult(null, null);

    public AsyncResultQueue asyncQueue;
    public ResultHolder resultHolder;
    public int navigatorSource;
    private final RowNavigator navigator;
    private final Throwable error;
    private int fetchSize;
    private long timeStamp;

    private QueryResult(RowNavigator navigator, Throwable error) {
        this.navigator = navigator;
        this.error = error;
    }

    public static QueryResult fromNavigator(RowNavigator navigator) { return new QueryResult(navigator, null); }

    public static QueryResult fromError(Throwable error) { return new QueryResult(null, error); }

    public int getFetchSize() { return fetchSize; }

    public void setFetchSize(int fetchSize) { this.fetchSize = fetchSize; }

    public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }

    public RowNavigator getNavigator() { return navigator; }

    public boolean hasNavigator() { return navigator != null; }

    /** A result without rows is held whole in memory, so it counts as buffered. */
    public boolean isBuffered() { return navigator == null; }

    public void describe(LogBuilder log, boolean detail) {
        log.addLogPair("fetchSize", fetchSize).addLogPair("error", String.valueOf(error));
        if (detail && navigator != null) navigator.describe(log, null);
    }
}
