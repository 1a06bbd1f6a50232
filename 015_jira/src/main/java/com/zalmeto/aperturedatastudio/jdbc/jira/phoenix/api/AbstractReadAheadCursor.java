/*
 * Pages through a query's results by queuing fetch tasks, one per page of fetchSize rows, between
 * a first and a last page worked out from the query's offset and limit. fetchNextTask fills the
 * pending queue, then runs the oldest task on the calling thread and rethrows any error it
 * recorded. When read-ahead is on and no lock blocks it, the queued tasks are also submitted
 * through SqlSession.submit. Subclasses supply tasks through createTask and extend the page range
 * through hasNextPage, hasNextRow and setLastPage. close drains the queue, after which no more
 * tasks are made.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.FetchTask;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ManagedResource;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.InputSource;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.MetaResult;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ResultCursor;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ResultMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryStatement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.TypeHandler;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.SqlSession;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public abstract class AbstractReadAheadCursor implements ResultCursor {

    protected int offset;
    protected int limit;
    protected int fetched = 0;
    protected int pendingIndex = -1;
    protected final Request context;
    protected final QueryStatement query;
    protected boolean exhausted;
    // While set, these locks block prefetching
    protected String firstLock = null;
    protected String secondLock = null;
    protected String thirdLock = null;
    protected boolean _closed;
    public static final int DEFAULT_READ_AHEAD = 100;
    /**
     * Read from the ReadAhead option; prefetching happens only when this is positive and
     * supportsReadAhead returns true.
     */
    protected final int readAhead;
    private final int readAheadOptimization;  // when 1, the second and third locks also block prefetching
    /**
     * Tasks in the order they were created; the head is the next one fetchNextTask runs, and close
     * empties it.
     */
    private final List<FetchTask> pending = new LinkedList<>();
    /**
     * Next page to make a task for; prefetch advances it by one per task and keeps going while it
     * does not exceed lastPage.
     */
    protected int firstPage;
    protected int lastPage;
    protected Integer fetchSize;
    /**
     * Starts true and is set back to true only by setLastPage; while true, canPrefetch honours the
     * locks, and once fetchNextTask queues work it becomes false so later checks ignore them.
     */
    private boolean ready = true;

    public AbstractReadAheadCursor(Request context) {
        this.context = context;
        this.readAhead = this.context.getOptions().getInt("ReadAhead");
        this.readAheadOptimization = this.context.getOptions().getInt("ReadAheadOptimization");
        this.query = null;
    }

    public AbstractReadAheadCursor(QueryStatement query, Request context) {
        this.query = query;
        this.context = context;
        this.readAhead = this.context.getOptions().getInt("ReadAhead");
        this.readAheadOptimization = this.context.getOptions().getInt("ReadAheadOptimization");

        this.fetchSize = this.context.getOptions().getInt("WSFetchSize");
        // The metadata default caps the option: option 500 with default 200 gives 200, option 0
        // gives 200, and a default of 0 or less leaves the option as it is.
        int meta_fetch = ((QueryMetadata) query.getResult().getResultMeta()).getDefaultFetchSize();
        if (this.fetchSize == null || this.fetchSize <= 0) {
            this.fetchSize = meta_fetch;
        } else if (meta_fetch > 0) {
            this.fetchSize = Math.min(meta_fetch, this.fetchSize);
        }

        // Get the pagination information from the query.
        OffsetLimit offsetLimit = null;
        if (this.query.getPagination() instanceof OffsetLimit) {
            offsetLimit = (OffsetLimit) this.query.getPagination();
        }

        // A negative value falls back to offset 0 or limit Integer.MAX_VALUE; a subclass that does
        // not support limit also gets limit Integer.MAX_VALUE.
        this.offset = (offsetLimit != null && offsetLimit.getOffset() >= 0) ? offsetLimit.getOffset() : 0;
        this.limit = (offsetLimit != null && offsetLimit.getLimit() >= 0 && this.supportsLimit()) ? offsetLimit.getLimit() : Integer.MAX_VALUE;

        // computePages divides by fetchSize, so it runs only for a positive size; otherwise both
        // pages stay 0.
        if (this.fetchSize != null && this.fetchSize > 0) {
            computePages(0, -1);
        }
    }

    /**
     * Computes the cache buffer first/last pages. This pages will be fetched from server
     *
     * @param rowcount   Row count already retrieved in cache.
     * @param limitcount Maximum record count desired by the caller.
     */
    protected void computePages(int rowcount, long limitcount) {
        // rowcount rows past the offset count as already read, and a non-negative limitcount
        // replaces the remaining limit as the length. Example with fetchSize 100, offset 250,
        // limit 100, rowcount 0, limitcount -1 and no offset support: total 250, length 100,
        // firstPage 250/100 = 2, lastPage (250 + 100 + 100 - 1)/100 = 4.
        int offset = this.offset;
        int limit = this.limit;
        int total = offset + rowcount;
        int length = limit - rowcount;
        if (limitcount >= 0) {
            length = (int) Math.min(limitcount, Integer.MAX_VALUE);
        }
        // With offset support paging starts at page 0; otherwise it starts at the page that holds
        // row total.
        this.firstPage = supportsOffset() ? 0 : total / this.fetchSize;
        // The sum is taken as a long and capped at Integer.MAX_VALUE, so the default limit of
        // Integer.MAX_VALUE cannot overflow; the capped value minus one is then divided by
        // fetchSize.
        this.lastPage = ((int) Math.min((long) total + length + this.fetchSize, Integer.MAX_VALUE) - 1) / this.fetchSize;
    }

    public int getFirstPage() {
        return firstPage;
    }

    public int getLastPage() {
        return lastPage;
    }

    public final QueryStatement getQuery() {
        return this.query;
    }

    protected boolean supportsOffset() {
        return true;
    }

    protected boolean supportsLimit() {
        return true;
    }

    protected boolean supportsReadAhead() {
        return false;
    }

    @Override
    public int getFieldCount() {
        return this.query.getColumnCount();
    }

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public int getParameterCount() {
        return 0;
    }

    @Override
    public ResultCursor getCursor(int index) {
        return null;
    }

    @Override
    public MetaResult getMetaResult(int index) {
        return null;
    }

    public Column getColumn(int index) {
        return (Column) this.query.getSelectItem(index).getColumn();
    }

    public QueryMetadata getStatementMetadata() {
        return (QueryMetadata) query.getResult().getResultMeta();
    }

    @Override
    public Object getTypedValue(int index, DataType type) {
        return null;
    }

    @Override
    public void close() {
        // Each task is removed before its resource is looked at, so the queue ends up empty even
        // when a resource is missing or already closed.
        while (!pending.isEmpty()) {
            ManagedResource resource = pending.remove(0).getResource();
            if (null != resource) {
                if (resource.isOpen()) {
                    StringUtils.closeQuietly(resource.getStream());
                }
            }
        }

        // Once set, fetchNextTask and prefetch return null.
        _closed = true;
    }

    @Override
    public final boolean isClosed() {
        return this._closed;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public long getRowNumber() {
        return 0;
    }

    public TypeHandler<?, ?, ?> getTypeAccessor(Request request, int index) {
        int type = this.query.getSelectItem(index).getColumn().getTypeCode();
        return request.getFactory().getTypeFactory().forCode(type).getHandler();
    }

    public void addListener(InputSource listener) {

    }

    protected final FetchTask fetchNextTask() {

        // Reject fetching if connection is closed
        if (isClosed())
            return null;

        // Prefetching needs a positive ReadAhead option, a subclass whose supportsReadAhead
        // returns true, and no blocking lock while ready is true.
        boolean usePrefetch = readAhead > 0 && supportsReadAhead();
        if (usePrefetch) {
            usePrefetch = canPrefetch(ready);
        }

        // If the pending task queue is being used, fill it up before attempting
        // to run
        if (usePrefetch) {
            // Keeps queuing while the queue holds at most readAhead tasks, so up to readAhead + 1
            // can be queued, and while canPrefetch accepts the first() value of the newest task,
            // read as a PageFetchTask.
            while (pending.size() <= readAhead && (pending.size() <= 0 || canPrefetch(((PageFetchTask) pending.get(pending.size() - 1)).first()))) {
                FetchTask task = prefetch();
                if (null == task) {
                    break;
                }
                try {
                    context.getOwnerSession();
                    SqlSession.submit(task);
                    // After a submission ready stays false until setLastPage, so later canPrefetch
                    // calls skip the lock checks.
                    ready = false;
                } catch (RejectedExecutionException e) {
                    // A rejected submission stops the fill; the task is already queued, so it is
                    // still run below.
                    break;
                }
            }
        } else {
            // Without read-ahead at most one task is queued here and it is not submitted; it runs
            // on this thread below.
            prefetch();
            ready = false;
        }

        // The oldest queued task is run here on the calling thread, whether or not it was also
        // submitted.
        FetchTask task = (pending.isEmpty() ? null : pending.remove(0));
        if (!isClosed() && task != null) {
            task.prepare();
            task.run();
            if (task.getError() != null) {
                // An ApiRuntimeException is rethrown unchanged, any other error is wrapped with
                // code 9900, and in both cases finish is skipped.
                if (task.getError() instanceof ApiRuntimeException) {
                    throw (ApiRuntimeException) task.getError();
                } else {
                    throw ApiException.wrap(null,
                            task.getError(), 9900);
                }
            }
            task.finish();
            this.pendingIndex = -1;
            return task;
        }
        return null;
    }

    // Checks whether a new request may be sent, i.e. no blocking lock is set
    private boolean canPrefetch(boolean ready) {
        // With ready false every call returns true. With ready true, firstLock alone blocks, and
        // secondLock or thirdLock block only when ReadAheadOptimization is 1.
        boolean can = true;
        if (ready) {
            if (firstLock != null) {
                can = false;
            } else if (readAheadOptimization == 1) {
                if (thirdLock != null || secondLock != null) {
                    can = false;
                }
            }
        }
        return can;
    }

    private synchronized FetchTask prefetch() {
        // A task is made while firstPage is at most lastPage, or beyond that while both
        // hasNextPage and hasNextRow return true, which the base class never does.
        if (firstPage <= lastPage || (hasNextPage() && hasNextRow())) {
            // Reject prefetching if connection is closed
            if (isClosed())
                return null;

            FetchTask task = createTask();
            if (task == null)
                return null;

            // firstPage moves on only once a task exists, so a null from createTask leaves the
            // same page to be tried again.
            this.firstPage++;
            this.pending.add(task);
            return task;
        }

        return null;
    }

    public final int getFetchSize() {
        // The query-less constructor leaves fetchSize unset, and it is reported as 0.
        return fetchSize == null ? 0 : fetchSize;
    }

    public final void setLastPage(int p) {
        // A larger lastPage lets prefetch create more tasks, and resetting ready turns the lock
        // checks back on for the next fetchNextTask.
        this.lastPage = p;
        ready = true;
    }

    public final boolean isReady() {
        return ready;
    }

    /***
     * @return return the current page to fetch
     */
    protected final int getCurrentPage() {
        return firstPage;
    }

    protected FetchTask createTask() {
        // The base class makes no task, so prefetch returns null and fetchNextTask returns null
        // until a subclass overrides this.
        return null;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean hasNextPage() {
        return false;
    }

    public boolean hasNextRow() {
        return false;
    }

    public boolean hasPending() {
        return !this.pending.isEmpty();
    }

    public int getRemaining() {
        // With no limit this starts at Integer.MAX_VALUE.
        return limit - fetched;
    }

    @Override
    public ResultMetadata getResultMeta() {
        return this.getStatementMetadata();
    }

    @Override
    public ColumnMeta getColumnMeta(int index) {
        return getColumn(index);
    }
}
