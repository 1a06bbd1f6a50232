/*
 * Hands query output from a producer to a consumer through a bounded blocking queue. attachResult
 * must run first: it caps the fetch size, sizes the queue, assigns a fresh result id and sets
 * running and moreExpected. Producers (run on a worker thread, or enqueue) give each navigator the
 * cumulative row offset before putting it. Consumers take items: a header replaces the pending
 * header, an AppendableNavigator becomes a partial result, and a QueryResult ends the stream by
 * clearing running and moreExpected.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.Errors;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.AppendableNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.Navigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.SqlHeader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;

public class AsyncResultQueue implements Runnable {
  final SqlSession session;

  QueryResult currentResult; // result currently putting results on queue
  private ArrayBlockingQueue<Object> queue;
  int queueCapacity;
  /**
   * Copied into every result the take methods build; set through setStartOffset.
   */
  volatile long startOffset;
  int blockSize;
  /**
   * Rows queued so far for the attached result, reset to 0 by attachResult; each navigator starts
   * at this offset.
   */
  int rowOffset;
  private SqlHeader pendingHeader; // new header delivered through the queue
  /**
   * Cleared once a terminal QueryResult is taken; the loop in takeAggregatedResult stops on it.
   */
  boolean moreExpected;
  /** True from attachResult until the end of the stream was taken. */
  volatile boolean running;
  /** The id the client asks for the next blocks of the attached result by. */
  long resultId;
  /**
   * Pre-incremented on each attach, so ids start at 1 and differ between attaches on this
   * instance.
   */
  private long lastResultId;
  /**
   * Set by drain and cleared only by attachResult.
   */
  volatile boolean draining;
  /**
   * Set true only when takeResult returns a result built from a navigator.
   */
  private boolean fromNavigator;

  /**
   * A maxBufferedRows of UNSET means no row cap.
   */
  static final int UNSET = 0;
  static final int MIN_QUEUE_SIZE = 1;
  static final int DEFAULT_QUEUE_SIZE = 20;

  AsyncResultQueue(SqlSession session) {
    this.session = session;
  }

  void attachResult(QueryResult result) {
    currentResult = result;
    int fetchSize = result.getFetchSize();
    // The fetch size is capped at maxBufferedRows, e.g. fetch size 5000 with a cap of 1000 becomes
    // 1000.
    if (session.maxBufferedRows != UNSET && fetchSize > session.maxBufferedRows) {
      result.setFetchSize(session.maxBufferedRows);
    }
    blockSize = result.getFetchSize();
    int capacity = session.asyncQueueSize;
    // An asyncQueueSize of 0 derives the capacity: with maxBufferedRows 1000 and fetch size 50,
    // 1000/50/4 gives 5; with fetch size 1000, 1/4 gives 0, which the clamp below raises to 1.
    if (capacity == 0) {
      if (session.maxBufferedRows != UNSET) {
        capacity = (session.maxBufferedRows / result.getFetchSize()) / 4;
        if (capacity > DEFAULT_QUEUE_SIZE) {
          capacity = DEFAULT_QUEUE_SIZE;
        }
      } else {
        capacity = DEFAULT_QUEUE_SIZE;
      }
    }
    if (capacity < MIN_QUEUE_SIZE) {
      capacity = MIN_QUEUE_SIZE;
    }
    // A queue whose capacity is unchanged is kept as it is rather than replaced.
    if (queue == null || queueCapacity != capacity) {
      queue = new ArrayBlockingQueue<Object>(capacity);
      queueCapacity = capacity;
    }
    result.asyncQueue = this;
    resultId = ++lastResultId;
    running = true;
    moreExpected = true;
    draining = false;
    rowOffset = 0;
  }

  public static final ThreadMXBean THREAD_MX_BEAN = ManagementFactory.getThreadMXBean();

  @Override
  public void run() {
    // Thread CPU time spent here is added to COUNTER_A in the finally block.
    final long time = THREAD_MX_BEAN.getCurrentThreadCpuTime();
    Thread thread = Thread.currentThread();
    String name = thread.getName();
    // The thread is renamed with the driver of the first result store entry's factory while
    // parsing, and its name is restored in finally.
    final DriverApiBase generator = (DriverApiBase)session.getResultStore().get(0).getFactory();
    thread.setName(name + "-parse-" + generator.getDriver().toLowerCase());
    try {
      QueryResult r = session.fetchResult(currentResult);
      try {
        if (session.asyncLogger.isLoggable(Level.FINE)) {
          session.asyncLogger.startLogMessage();
          r.appendLog(session.asyncLogger, false);
          session.asyncLogger.log(Level.FINE, "AsyncContext.addObject");
        }
        // The navigator must exist before its row offset is set and the running offset advanced.
        Navigator navigator = r.getNavigator(); // Ensure the navigator is created.
        if (navigator != null) {
          navigator.setRowOffset(rowOffset);
          rowOffset += navigator.getRowCount();
        }
        // This may block.
        queue.put(r);
      } catch (InterruptedException e) {
        if (session.asyncLogger.isLoggable(Level.CONFIG)) {
          session.asyncLogger.startLogMessage("Result Put Interrupted");
          session.asyncLogger.log(Level.FINE, "AsyncContext.run", e);
        }
        // Restores the interrupt flag so the thread's owner sees it; the result is then not
        // queued.
        thread.interrupt();
      }
    } finally {
      thread.setName(name);
      session.addCounter(SqlSession.COUNTER_A, THREAD_MX_BEAN.getCurrentThreadCpuTime() - time);
    }
  }

  /**
   * Interruption while putting becomes error 458 for the caller instead of being swallowed.
   */
  public void enqueue(Object object) {
    // These puts may block.
    // All put activity runs through this one place.
    try {
      Navigator navigator = null;
      if (object instanceof Navigator) {
        navigator = (Navigator)object;
      } else if (object instanceof QueryResult) {
        navigator = ((QueryResult)object).getNavigator();
      }
      if (navigator != null) {
        navigator.setRowOffset(rowOffset);
        rowOffset += navigator.getRowCount();
      }
      if (session.asyncLogger.isLoggable(Level.FINE)) {
        session.asyncLogger.startLogMessage();
        if (object instanceof SqlHeader) {
          session.asyncLogger.addLogPair("queueCapacity", queueCapacity);
          ((SqlHeader)object).addToLog(session.asyncLogger);
        } else if (object instanceof Navigator) {
          ((Navigator)object).addToLog(session.asyncLogger, null);
        } else if (object instanceof QueryResult) {
          ((QueryResult)object).appendLog(session.asyncLogger, false);
        }
        session.asyncLogger.log(Level.FINE, "AsyncContext.addObject");
      }
      queue.put(object);
    } catch (InterruptedException e) {
      throw Errors.error(458, e);
    }
  }

  /**
   * Only one leading header is consumed per call; a second header in a row reaches the error 458
   * branch. Any throwable, including that error, is returned as an error result.
   */
  public QueryResult takeResult() {
    fromNavigator = false;
    try {
      Object object = queue.take();
      if (object instanceof SqlHeader) { // changed header
        pendingHeader = (SqlHeader)object;
        object = queue.take();
      }
      if (object instanceof AppendableNavigator) {
        QueryResult result = QueryResult.newNavigatorResult((AppendableNavigator)object);
        result.header = pendingHeader;
        result.setStartOffset(startOffset);
        result.resultMode = 1;
        result.setStatementId(resultId);
        fromNavigator = true;
        return result;
      }
      if (!(object instanceof QueryResult)) {
        throw Errors.error(458);
      } else {
        QueryResult result = (QueryResult)object;
        moreExpected = false;
        running = false;
        return result;
      }
    } catch (Throwable th) {
      return QueryResult.newErrorResult(th);
    }
  }

  /**
   * Unlike takeResult, a header item is not skipped here and yields error 458. A terminal result
   * with a navigator is rewrapped with the pending header and resultMode 0, without a statement
   * id.
   */
  public QueryResult takeSingleResult() {
    try {
      Object object = queue.take();
      if (object instanceof AppendableNavigator) {
        QueryResult result = QueryResult.newNavigatorResult((AppendableNavigator)object);
        result.header = pendingHeader;
        result.setStartOffset(startOffset);
        result.resultMode = 1;
        result.setStatementId(resultId);
        return result;
      }
      if (!(object instanceof QueryResult)) {
        throw Errors.error(458);
      } else {
        QueryResult result = (QueryResult)object;
        moreExpected = false;
        running = false;
        if (!result.hasNavigator()) {
          return result;
        }
        QueryResult newResult = QueryResult.newNavigatorResult(result.getNavigator());
        newResult.header = pendingHeader;
        newResult.setStartOffset(startOffset);
        newResult.resultMode = 0;
        return newResult;
      }
    } catch (Throwable th) {
      return QueryResult.newErrorResult(th);
    }
  }

  /**
   * Takes items until a terminal QueryResult, folding every navigator into the first one. A
   * terminal error is returned directly; a terminal result with neither navigator nor error is
   * only logged. Header items match neither branch and leave pendingHeader unchanged. On success
   * the merged result is registered with session.statements and null is returned.
   */
  public QueryResult takeAggregatedResult() {
    AppendableNavigator navigator = null;
    try {
      while (true) {
        Object object = queue.take();
        if (object instanceof AppendableNavigator) {
          // By concatenating the contained navigators we
          // only need to store 1.
          navigator = mergeNavigators(navigator, (AppendableNavigator)object);
        } else if (object instanceof QueryResult) {
          QueryResult result = (QueryResult)object;
          moreExpected = false;
          running = false;
          if (result.hasNavigator()) {
            // Another possible terminator.
            navigator = mergeNavigators(navigator, (AppendableNavigator)result.getNavigator());
          } else if (result.isError()) { // if error
                return result;
          } else {
            if (session.logger.isLoggable(Level.CONFIG)) {
              LogBuilder log = new LogBuilder(session.logger);
              log.startLogMessage("Unexepected async result");
              result.appendLog(log, false);
              log.log(Level.CONFIG, "AsyncContext.clearResult");
              // This result is not returned.
            }
          }
        }
        if (!moreExpected) {
          break;
        }
      }
      QueryResult result = QueryResult.newNavigatorResult(navigator);
      result.header = pendingHeader;
      result.setStartOffset(startOffset);
      session.statements.addResult(result);
    } catch (Throwable th) {
      return QueryResult.newErrorResult(th);
    }
    return null; // the merged result has been handed to the session
  }

  // Appends the rows of navigator to master, or returns navigator
  // when there is no master yet.
  private AppendableNavigator mergeNavigators(AppendableNavigator master, AppendableNavigator navigator) {
    // Blocks of 50, 50 and 20 rows end as one navigator of 120 rows, the first block acting as
    // master.
    if (master == null) {
      return navigator;
    }
    while (navigator.hasNext()) {
      master.addRow(navigator.nextRow());
    }
    return master;
  }

  /**
   * Discards headers and navigators until the terminal QueryResult arrives, then returns
   * EMPTY_RESULT instead of that result.
   */
  public QueryResult drain() {
    draining = true;
    try {
      while (true) {
        // This queue also carries headers and navigators; skip until a result arrives.
        if (queue.take() instanceof QueryResult) {
          break;
        }
      }
      moreExpected = false;
      running = false;
      return QueryResult.EMPTY_RESULT;
    } catch (Throwable th) {
      return QueryResult.newErrorResult(th);
    }
  }

  public int getBlockSize() {
    return blockSize;
  }

  /**
   * Affects only results built by later take calls.
   */
  public void setStartOffset(long offset) {
    startOffset = offset;
  }

  public boolean isDraining() {
    return draining;
  }
}
