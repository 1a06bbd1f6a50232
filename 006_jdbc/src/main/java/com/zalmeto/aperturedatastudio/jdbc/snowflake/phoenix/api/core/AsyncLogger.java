/*
 * Sends log messages, built through the inherited builder, either straight to a java.util.logging
 * Logger or onto one static queue that all instances share and that a scheduled drainer empties.
 * Each call wraps the message in a LogEntry that holds a finished LogRecord. In synchronous mode,
 * which is the default, the entry is published at once. The first constructor call creates the
 * queue and registers the drainer, so both exist before any instance can queue an entry.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.ddtek.portal.logging.ThreadNameMapper;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.DatabaseRegistry;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.LogMessageBuilder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class AsyncLogger extends LogMessageBuilder {
    private static final int DRAIN_PERIOD_MS = 50;

    public AsyncLogger(Logger logger) {
        super(logger);
        initialize();
    }

    /**
     * Synchronized and null-checked so that only the first instance creates the queue and drainer
     * and schedules the drainer, passing DRAIN_PERIOD_MS as the period. Later instances reuse
     * both.
     */
    private static synchronized void initialize() {
        if (pending == null) {
            pending = new LinkedBlockingQueue<LogEntry>();
            drainer = new LogDrainer();
            DatabaseRegistry.getScheduler().schedule(0L, DRAIN_PERIOD_MS, drainer, true);
        }
    }

    private static LogDrainer drainer = null;

    protected boolean synchronous = true;

    protected static class LogEntry {
        private Logger logger;

        private LogRecord record;

        public LogEntry(Logger logger, Level level, String source, CharSequence msg, Throwable thr) {
            this.logger = logger;
            // Turning msg into a String here snapshots the text, so a queued entry keeps it after
            // the caller clears messageBuffer.
            record = new LogRecord(level, msg.toString());
            record.setSourceClassName(logger.getName());
            record.setSourceMethodName(source);
            record.setThrown(thr);
            ThreadNameMapper.put(record.getThreadID(), Thread.currentThread().getName());
        }

        private void publish() {
            logger.log(record);
        }
    }

    private static LinkedBlockingQueue<LogEntry> pending = null;

    private static class LogDrainer implements Runnable {
        @Override
        public void run() {
            // Loops until the queue is seen empty. A zero-timeout poll can return null if another
            // run of the drainer took the last entry, and that null is skipped.
            while (!pending.isEmpty()) {
                try {
                    LogEntry entry = pending.poll(0L, TimeUnit.MILLISECONDS);
                    if (entry != null)
                        entry.publish();
                } catch (InterruptedException nope) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Switching back to synchronous runs the drainer on the calling thread, which flushes every
     * queued entry, from all instances, before this instance publishes directly again.
     */
    public void setSynchronous(boolean flag) {
        if (synchronous == flag)
            return;

        synchronous = flag;
        if (synchronous) {
            drainer.run();
        }
    }

    public boolean getSynchronous() {
        return synchronous;
    }

    @Override
    public void log(Level level, String source) {
        // The inherited messageBuffer is cleared only after dispatch has copied its text, so it is
        // ready for the next message.
        dispatch(level, source, messageBuffer, null);
        messageBuffer.setLength(0);
    }

    @Override
    public void log(Level level, String source, Throwable thr) {
        dispatch(level, source, messageBuffer, thr);
        messageBuffer.setLength(0);
    }

    @Override
    @Deprecated
    public void log(Level level, String source, CharSequence msg) {
        // Unlike the other overloads, this one logs the caller's msg and leaves messageBuffer
        // untouched.
        dispatch(level, source, msg, null);
    }

    private void dispatch(Level level, String source, CharSequence msg, Throwable thr) {
        LogEntry record = new LogEntry(logger, level, source, msg, thr);
        if (synchronous) {
            record.publish();
        } else {
            pending.add(record);
        }
    }
}
