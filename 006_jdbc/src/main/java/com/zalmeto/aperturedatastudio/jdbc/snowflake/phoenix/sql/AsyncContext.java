/*
 * Carries the results of one asynchronous execution from a producer thread to a consumer through a
 * bounded ArrayBlockingQueue. attachResult must run first: it caps the fetch block, sizes or
 * reuses the queue and resets the state flags. run then executes the query on the session and
 * queues the final QueryResult, while addObject queues intermediate callbacks, row buffers or
 * results, each numbered with a running start row. The consumer drains the queue with takeResult
 * and takeNextResult for streaming, collectResults to merge all rows into one result, or
 * cancelAndWait to discard up to the end.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ParameterBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.RowBuffer;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.ResultCallback;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;

/**
 * Context for an asynchronous execution.
 *
 * Results, row buffers and callbacks are passed from the producer to the
 * consumer through a bounded blocking queue.
 *
 */
public class AsyncContext implements Runnable {

  final Session parent;
  QueryResult currentResult;
  /**
   * Replaced only when the computed capacity changes; otherwise the same queue is reused by the
   * next execution.
   */
  private ArrayBlockingQueue<Object> queue;
  int queueCapacity;
  /**
   * Volatile because setSequence and the consumer may run on different threads; it is copied into
   * every result the consumer builds.
   */
  volatile long sequence;
  int blockSize;
  /**
   * Running row total: each batch gets the current value as its start row and then adds its size,
   * so batches of 100 and 50 start at 0 and 100, leaving 150.
   */
  int rowCount;
  /**
   * Last callback taken by takeResult; it is attached to every later result built from row
   * buffers.
   */
  private ResultCallback pendingBatch;
  boolean executing; //set false when a QueryResult is taken from the queue.
  volatile boolean canceled; //set true by cancelAndWait

  /**
   * Set true only when takeResult returns a partial row block.
   */
  private boolean resultReturned;

  AsyncContext(Session parent) {
    this.parent = parent;
  }

  void attachResult(QueryResult currentResult) {
    this.currentResult = currentResult;
    int nBlockSize = currentResult.getFetchSize();

    // When tempLimit is non-zero, the fetch size is cut down to it.
    if (parent.tempLimit != 0 && nBlockSize > parent.tempLimit) {
      currentResult.setFetchSize(parent.tempLimit);
    }

    this.blockSize = currentResult.getFetchSize();
    // A non-zero executeMode is used directly as the capacity. Otherwise tempLimit / fetchSize / 4
    // is used, capped at 20, or 20 when there is no limit. Example: tempLimit 1000 with fetch size
    // 50 gives 5 slots, and fetch size 500 gives 0, which is raised to 1.
    int newCapacity = parent.executeMode;
    if (newCapacity == 0) {
      if (parent.tempLimit != 0) {
        newCapacity = parent.tempLimit / currentResult.getFetchSize() / 4;
        if (newCapacity > DEFAULT_QUEUE_SIZE) {
          newCapacity = DEFAULT_QUEUE_SIZE;
        }
      } else {
        newCapacity = DEFAULT_QUEUE_SIZE;
      }
    }
    if (newCapacity < 1) {
      newCapacity = 1;
    }
    if (queue == null || queueCapacity != newCapacity) {
      queue = new ArrayBlockingQueue<Object>(newCapacity);
      queueCapacity = newCapacity;
    }

    // Links the result back to this context and resets the flags, so a reused context starts a
    // fresh execution.
    currentResult.asyncContext = this;
    executing = true;
    canceled = false;
    rowCount = 0;
  }

  /**
   * Shared across threads; it reports CPU time of whichever thread calls it.
   */
  public static final ThreadMXBean ThreadTimer = ManagementFactory.getThreadMXBean();

  public void run() {
    long nStart = ThreadTimer.getCurrentThreadCpuTime();
    Thread thread = Thread.currentThread();
    String sName = thread.getName();
    final AbstractDriver pgf = (AbstractDriver) parent.getStorage().getAt(0)
            .getFactory();
    // The thread carries a "-parse-" name with the lower-cased driver name while executing; the
    // finally block restores the old name.
    thread.setName(sName + "-parse-" + pgf.getDriver().toLowerCase());
    try {
      // Execution runs on this thread; the QueryResult it returns is the entry that ends the
      // consumer's loops.
      QueryResult qr = parent.executeInternal(currentResult);
      try {
        if (parent.logBuilder.isLoggable(Level.FINE)) {
          parent.logBuilder.startLogMessage();
          qr.appendLog(parent.logBuilder, false);
          parent.logBuilder.log(Level.FINE, "AsyncContext.addObject");
        }

        ParameterBatch pb = qr.getNavigator();
        if (pb != null) {
          pb.setStartRow(rowCount);
          rowCount += pb.getSize();
        }
        // Blocks while the queue is full, that is, until the consumer takes an entry.
        queue.put(qr);
      } catch (InterruptedException e) {
        if (parent.logBuilder.isLoggable(Level.CONFIG)) {
          parent.logBuilder
                  .startLogMessage("Result Put Interrupted");
          parent.logBuilder.log(Level.FINE,
                  "AsyncContext.run", e);
        }
        // The result is still queued so the consumer receives it; the interrupt flag is then
        // restored.
        boolean queued = false;
        while (!queued) {
          try {
            queue.put(qr);
            queued = true;
          } catch (InterruptedException ie) {
            // keep waiting until the result is queued
          }
        }
        thread.interrupt();
      }
    } finally {
      thread.setName(sName);
      long delta = ThreadTimer.getCurrentThreadCpuTime() - nStart;
      // CPU nanoseconds spent here go to session counter 0, even when execution throws.
      parent.addCounter(0, delta);
    }
  }


  /**
   * Queues a result, row batch or callback for the consumer.
   *
   */
  public void addObject(Object result) {
    // put blocks when the queue is full; on interruption the object is not queued and the
    // interrupt is rethrown as SQL error 458.
    try {
      ParameterBatch pb = null;
      if (result instanceof ParameterBatch) {
        pb = (ParameterBatch) result;
      }
      else if (result instanceof QueryResult) {
        pb = ((QueryResult) result).getNavigator();
      }

      if (pb != null) {
        pb.setStartRow(rowCount);
        rowCount += pb.getSize();
      }

      if (parent.logBuilder.isLoggable(Level.FINE)) {
        parent.logBuilder.startLogMessage();
        if (result instanceof ResultCallback) {
          parent.logBuilder.addLogPair("queueCapacity", queueCapacity);
          ((ResultCallback) result).appendLog(parent.logBuilder);
        }
        else if (result instanceof ParameterBatch) {
          ((ParameterBatch) result).appendLog(parent.logBuilder, null);
        } else if (result instanceof QueryResult) {
          ((QueryResult) result).appendLog(parent.logBuilder, false);
        }
        parent.logBuilder.log(Level.FINE, "AsyncContext.addObject");
      }

      queue.put(result);
    } catch (InterruptedException e) {
      throw SqlErrors.wrap(458, e);
    }
  }

  /*
   * A queued ResultCallback is kept for the following results,
   * a RowBuffer is returned as a partial result and
   * a QueryResult ends the execution.
   */
  public QueryResult takeResult() {
    // Errors, including an unexpected entry type (error 458), are returned as error results rather
    // than thrown.
    resultReturned = false;
    try {
      Object obj = queue.take();
      // A callback is never returned itself: it is stored and the next entry is taken at once.
      if (obj instanceof ResultCallback) {
        pendingBatch = (ResultCallback)obj;
        obj = queue.take();
      }
      if (obj instanceof RowBuffer) {
        RowBuffer rd = (RowBuffer)obj;
        QueryResult result = QueryResult.fromNavigator(rd);
        result.callback = pendingBatch;
        // the first block describes the rows of the result
        result.metaData = pendingBatch;
        result.setSequence(sequence);
        // Kind 1 marks a partial block; takeNextResult rebuilds a final data result with kind 0.
        result.resultKind = 1;
        resultReturned = true;
        return result;
      }
      if (obj instanceof QueryResult) {
        QueryResult result = (QueryResult)obj;
        // executing is cleared only when the final QueryResult arrives.
        executing = false;
        return result;
      }
      throw SqlErrors.create(458);
    } catch (Throwable e) {
      return QueryResult.newErrorResult(e);
    }
  }

  /**
   * Takes the next queued result; a final data result is wrapped
   * again with the pending callback and sequence.
   *
   */
  public QueryResult takeNextResult() {
    // No callback is expected here; results reuse the pendingBatch stored earlier by takeResult.
    try {
      Object obj = queue.take();
      if (obj instanceof RowBuffer) {
        RowBuffer rd = (RowBuffer)obj;
        QueryResult result = QueryResult.fromNavigator(rd);
        result.callback = pendingBatch;
        result.setSequence(sequence);
        result.resultKind = 1;
        return result;
      }
      if (obj instanceof QueryResult) {
        QueryResult result = (QueryResult)obj;
        executing = false;
        // Non-data final results such as errors are returned unchanged.
        if (!result.isDataResult()) {
          return result;
        }
        result = QueryResult.fromNavigator(result.getNavigator());

        result.callback = pendingBatch;
        result.setSequence(sequence);
        result.resultKind = 0;
        return result;
      }
      throw SqlErrors.create(458);
    } catch (Throwable e) {
      return QueryResult.newErrorResult(e);
    }
  }

  /**
   * Merges all queued rows into one result and hands it to the result set
   * manager; returns an error result, or null on success.
   *
   */
  public QueryResult collectResults() {
    // Takes entries until a final QueryResult clears executing, merging every row buffer into the
    // first one; blocks of 100, 100 and a final 30 rows end as one buffer of 230 rows.
    RowBuffer cacheBased = null;

    // Take all results
    try {
      do {
        Object obj = queue.take();
        if (obj instanceof RowBuffer) {
          cacheBased = mergeNavigators(cacheBased, (RowBuffer)obj);
          continue;
        }
        if (obj instanceof QueryResult) {
          QueryResult qr = (QueryResult)obj;
          executing = false;
          if (qr.isDataResult()) {
            cacheBased = mergeNavigators(cacheBased,
                                          (RowBuffer)qr.getNavigator());
          } else if (qr.isError()) {
             // An error result ends collection at once, and no merged result is registered.
             return qr;
          } else if (parent.logger.isLoggable(Level.CONFIG)) {
            AsyncLogger logBuilder2 = new AsyncLogger(parent.logger);
            logBuilder2.startLogMessage("Unexepected async result");
            qr.appendLog(logBuilder2, false);
            logBuilder2.log(Level.CONFIG, "AsyncContext.clearResult");
          }
        }
      } while (executing);
      QueryResult vcResult = QueryResult.fromNavigator(cacheBased);
      vcResult.callback = pendingBatch;
      vcResult.setSequence(sequence);
      // The merged rows go to the result set manager; the null return signals success.
      parent.resultSetManager.addResult(vcResult);
      return null;
    } catch (Throwable e) {
      return QueryResult.newErrorResult(e);
    }
  }

  private RowBuffer mergeNavigators(RowBuffer cacheBased,
                                      RowBuffer dr) {
    // The first buffer becomes the accumulator and is changed in place; later buffers are read to
    // their end and their rows appended.
    if (cacheBased == null) {
      cacheBased = dr;
    } else {
      Object[] singleton = null;
      while (dr.hasNext()) {
        singleton = dr.nextRow();
        cacheBased.addRow(singleton);
      }
    }
    return cacheBased;
  }

  /**
   * Marks the context canceled and drains the queue up to the final result.
   *
   */
  public QueryResult cancelAndWait() {
    // The volatile flag lets the producer see the cancel through isCanceled. Taking every entry
    // frees a producer blocked on put. EMPTY is returned even when the final entry was an error.
    canceled = true;
    try {
      Object obj;
      do {
        obj = queue.take();
      } while (!(obj instanceof QueryResult));
      executing = false;
      return QueryResult.EMPTY;
    } catch (Throwable e) {
      return QueryResult.newErrorResult(e);
    }
  }

  static final int KIND_ROW = 0;
  static final int KIND_BATCH = 1;

  static final int DEFAULT_QUEUE_SIZE = 20;

  /**
   * Holds the fetch size after the tempLimit cap.
   */
  public int getBlockSize() {
    return blockSize;
  }

  public void setSequence(long seq) {
    sequence = seq;
  }

  public boolean isCanceled() {
    return canceled;
  }

}
