/*
 * Hands parsed query results from a producer to a consumer through a bounded blocking queue.
 * bindResult must run first for each query: it settles the fetch block size and the queue
 * capacity, links the result back to this queue and resets the row offset. Producers either run
 * this object on a thread, which parses the bound result and queues it, or push streamed row
 * blocks, holders and results through addObject; both paths give each block a running row offset.
 * Consumers block on takeResult, takeSingleResult, takeAllResults or clearResult, and a complete
 * QueryResult clears hasPending.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.DriverFactory;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.navigator.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.navigator.RowNavigator;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.result.ResultHolder;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;

public class AsyncResultQueue implements Runnable {

    final SqlSession session;
    /**
     * The result set by bindResult and parsed by run.
     */
    QueryResult currentResult;
    private ArrayBlockingQueue<Object> resultQueue;
    int queueCapacity;
    /**
     * Copied onto every result built from a navigator. It is volatile, so a write by setTimeStamp
     * is seen by whichever thread builds those results.
     */
    volatile long timeStamp;
    int blockSize;
    /**
     * Running count of rows already queued. Each new navigator gets this value as its offset, and
     * the count then grows by that navigator's row count.
     */
    int rowOffset;
    /**
     * The last ResultHolder taken by takeResult. It is attached to every result built from a
     * navigator until another holder arrives.
     */
    private ResultHolder pendingHolder;
    /**
     * True from bindResult until a complete QueryResult is taken; takeAllResults keeps reading
     * while it is set.
     */
    boolean hasPending;
    /**
     * Set by clearResult when it starts draining and reset by bindResult; read through isWaiting.
     */
    volatile boolean waiting;
    private boolean fromNavigator;

    /**
     * An asyncQueueDepth of zero means bindResult derives the capacity. Derived values are capped
     * at MAX_CAPACITY, while both derived and configured values are raised to at least
     * MIN_CAPACITY.
     */
    static final int ZERO_CAPACITY = 0;
    static final int MIN_CAPACITY = 1;
    static final int MAX_CAPACITY = 20;

    AsyncResultQueue(SqlSession session) {
        this.session = session;
    }
    void bindResult(QueryResult result) {
        currentResult = result;
        int fetchSize = result.getFetchSize();
        // max fetchSize limit check
        if (session.maxFetchSize != 0 && fetchSize > session.maxFetchSize) {
            result.setFetchSize(session.maxFetchSize);
        }
        // set the block size from the current query fetch size
        blockSize = result.getFetchSize();
        // get the queue depth
        int capacity = session.asyncQueueDepth;
        if (capacity == ZERO_CAPACITY) {
            if (session.maxFetchSize != 0) {
                // The derived capacity is a quarter of the blocks that fit in maxFetchSize. For
                // example, 10000 / 100 / 4 = 25 is capped to 20, and 1000 / 500 / 4 = 0 is raised
                // to 1 below.
                capacity = (session.maxFetchSize / result.getFetchSize()) / 4;
                if (capacity > MAX_CAPACITY) {
                    capacity = MAX_CAPACITY;
                }
            } else {
                capacity = MAX_CAPACITY;
            }
        }
        if (capacity < MIN_CAPACITY) {
            capacity = MIN_CAPACITY;
        }
        // create/recreate the queue
        if ((resultQueue == null)
        || (queueCapacity != capacity)) {
            resultQueue = new ArrayBlockingQueue<>(capacity);
            queueCapacity = capacity;
        }
        // set the async queue ref
        result.asyncQueue = this;
        hasPending = true;
        waiting = false;
        rowOffset = 0;
    }

    public static final ThreadMXBean THREAD_MX_BEAN = ManagementFactory.getThreadMXBean();

    @Override
    public void run() {
        // This thread's CPU time is measured around the parse and added to the session in finally,
        // even when parsing throws. ThreadMXBean returns -1 when measurement is unsupported or
        // disabled, which makes the difference 0.
        final long startTime = THREAD_MX_BEAN.getCurrentThreadCpuTime();
        final Thread thread = Thread.currentThread();
        final String originalName = thread.getName();
        DriverFactory factory = (DriverFactory) session.getSources().getSource(0).getFactory();
        // While parsing, the thread name gets "-parse-" plus the lower-cased driver name of the
        // session's first source; finally restores the original name.
        thread.setName(originalName + "-parse-" + factory.getDriver().toLowerCase());
        try {
            // fully parse the first query result
            QueryResult result = session.parseResult(currentResult);
            // queue the parsed result
            try {
                if (session.logBuilder.isLoggable(Level.FINE)) {
                    session.logBuilder.startLogMessage();
                    result.describe(session.logBuilder, false);
                    session.logBuilder.log(Level.FINE, "AsyncContext.addObject");
                }
                RowNavigator navigator = result.getNavigator();
                if (navigator != null) {
                    // The parsed result's rows are numbered after any rows already queued, the
                    // same way addObject numbers streamed blocks.
                    navigator.setRowOffset(rowOffset);
                    rowOffset += navigator.getRowCount();
                }
                // put blocks while the queue is full, until a consumer takes an item.
                resultQueue.put(result);
            } catch (InterruptedException e) {
                if (session.logBuilder.isLoggable(Level.CONFIG)) {
                    session.logBuilder.startLogMessage("Result Put Interrupted");
                    session.logBuilder.log(Level.FINE, "AsyncContext.run", e);
                }
                // An interrupt while waiting is not rethrown; instead the interrupt flag is set
                // again so code running after run() can still see it.
                thread.interrupt();
            }
        } finally {
            thread.setName(originalName);
            final long cpuTime = THREAD_MX_BEAN.getCurrentThreadCpuTime() - startTime;
            session.addCpuTime(0, cpuTime);
        }
    }

    /**
     * Unlike run, an interrupt during put here is rethrown as a driver error from ErrorFactory.
     */
    public void addObject(Object o) {
        try {
            RowNavigator navigator = null;
            // offset the rows of streamed blocks before they are queued
            if (o instanceof RowNavigator) {
                navigator = (RowNavigator) o;
            } else if (o instanceof QueryResult) {
                navigator = ((QueryResult) o).getNavigator();
            }
            // For example, blocks of 100 and 50 rows get offsets 0 and 100, which leaves rowOffset
            // at 150.
            if (navigator != null) {
                navigator.setRowOffset(rowOffset);
                rowOffset += navigator.getRowCount();
            }
            if (session.logBuilder.isLoggable(Level.FINE)) {
                session.logBuilder.startLogMessage();
                if (o instanceof ResultHolder) {
                    session.logBuilder.addLogPair("queueCapacity", queueCapacity);
                    ((ResultHolder) o).describe(session.logBuilder);
                } else if (o instanceof RowNavigator) {
                    ((RowNavigator) o).describe(this.session.logBuilder, null);
                } else if (o instanceof QueryResult) {
                    ((QueryResult) o).describe(session.logBuilder, false);
                }
                session.logBuilder.log(Level.FINE, "AsyncContext.addObject");
            }
            resultQueue.put(o);
        } catch (InterruptedException e) {
            throw ErrorFactory.wrap(458, e);
        }
    }

    /**
     * Blocks until an item is queued. A ResultHolder at the front is kept as pendingHolder and the
     * item after it is taken. A RowCursor is wrapped with navigatorSource 1 and leaves hasPending
     * set, while a QueryResult clears hasPending. Any other item, or any throwable including an
     * interrupt, comes back as an error result instead of being thrown.
     */
    public QueryResult takeResult() {
        fromNavigator = false;
        try {
            Object o = resultQueue.take();
            ResultHolder holder;
            if (o instanceof ResultHolder) {
                holder = (ResultHolder) o;
                pendingHolder = holder;
                o = resultQueue.take();
            }
            if (o instanceof RowCursor) {
                QueryResult result = QueryResult.fromNavigator((RowCursor) o);
                result.resultHolder = pendingHolder;
                result.setTimeStamp(timeStamp);
                result.navigatorSource = 1;
                fromNavigator = true;
                return result;
            } else if (!(o instanceof QueryResult)) {
                throw ErrorFactory.create(458);
            }
            QueryResult result = (QueryResult) o;
            hasPending = false;
            return result;
        } catch (Throwable e) {
            return QueryResult.fromError(e);
        }
    }

    /**
     * Works like takeResult but does not consume a ResultHolder. A queued holder falls into the
     * non-result branch and yields an error result, and pendingHolder keeps its earlier value.
     */
    public QueryResult takeSingleResult() {
        try {
            Object o = resultQueue.take();
            if (o instanceof RowCursor) {
                // the row navigator was created during execution of this query
                QueryResult result = QueryResult.fromNavigator((RowCursor) o);
                result.resultHolder = pendingHolder;
                result.setTimeStamp(timeStamp);
                result.navigatorSource = 1;
                return result;
            } else if (!(o instanceof QueryResult)) {
                throw ErrorFactory.create(458);
            } else {
                QueryResult result = (QueryResult) o;
                hasPending = false;
                if (!result.hasNavigator()) {
                    return result;
                }
                RowNavigator navigator = result.getNavigator();
                // the row navigator was created during execution of a previous query
                // return a new result, but point to the navigator from the prior result
                QueryResult navResult = QueryResult.fromNavigator(navigator);
                navResult.resultHolder = pendingHolder;
                navResult.setTimeStamp(timeStamp);
                // navigatorSource is 0 for a navigator that came inside a queued QueryResult, and
                // 1 for a RowCursor that was queued on its own.
                navResult.navigatorSource = 0;
                return navResult;
            }
        } catch (Throwable e) {
            return QueryResult.fromError(e);
        }
    }

    /**
     * Merges every queued block into one cursor until a QueryResult clears hasPending, then stores
     * the combined result in session.resultStore and returns null. A result is returned only for a
     * buffered result without a navigator, or on error. Items that are neither cursors nor results
     * are skipped, and continue still re-checks hasPending. A non-buffered result without a
     * navigator is only logged, and the loop then ends.
     */
    public QueryResult takeAllResults() {
        RowCursor cursor = null;
        try {
            do {
                Object o = resultQueue.take();
                if (o instanceof RowCursor) {
                    // the result was streamed, add this cursor to the existing cursor
                    RowCursor nextCursor = (RowCursor) o;
                    cursor = this.mergeCursors(cursor, nextCursor);
                } else if (!(o instanceof QueryResult)) {
                    // other queued objects are skipped
                    continue;
                } else  {
                    QueryResult result = (QueryResult) o;
                    hasPending = false;
                    if (result.hasNavigator()) {
                        // The navigator of a queued result is cast to RowCursor; any other
                        // navigator type fails the cast, and the catch returns an error result.
                        cursor = this.mergeCursors(cursor, (RowCursor) result.getNavigator());
                    } else {
                        if (result.isBuffered()) {
                            // the result was buffered
                            return result;
                        }
                        if (session.logger.isLoggable(Level.CONFIG)) {
                            LogBuilder logBuilder = new LogBuilder(session.logger);
                            logBuilder.startLogMessage("Unexepected async result");
                            result.describe(logBuilder, false);
                            logBuilder.log(Level.CONFIG, "AsyncContext.clearResult");
                        }
                    }
                }
            } while (hasPending);
            QueryResult result = QueryResult.fromNavigator(cursor);
            result.resultHolder = pendingHolder;
            result.setTimeStamp(timeStamp);
            session.resultStore.store(result);
            return null;
        } catch (Throwable e) {
            return QueryResult.fromError(e);
        }
    }

    private RowCursor mergeCursors(RowCursor cursor, RowCursor nextCursor) {
        // The first cursor becomes the target, and each later cursor's rows are copied into it in
        // order, so the merged cursor is that first object itself.
        if (cursor == null) {
            cursor = nextCursor;
        } else {
            // append the rows of the next cursor to the existing cursor
            while (nextCursor.hasNext()) {
                cursor.addRow(nextCursor.nextRow());
            }
        }
        return cursor;
    }
    /**
     * Discards queued items, blocking until a QueryResult arrives, then returns QueryResult.EMPTY.
     * An interrupt or other throwable gives an error result, and waiting stays true until the next
     * bindResult.
     */
    public QueryResult clearResult() {
        waiting = true;
        try {
            while (!(resultQueue.take() instanceof QueryResult)) {
            }
            hasPending = false;
            return QueryResult.EMPTY;
        } catch (Throwable e) {
            return QueryResult.fromError(e);
        }
    }

    public int getBlockSize() {
        return blockSize;
    }
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
    public boolean isWaiting() {
        return waiting;
    }

}
