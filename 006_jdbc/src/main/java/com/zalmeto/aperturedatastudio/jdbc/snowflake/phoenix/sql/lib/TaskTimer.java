package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import org.hsqldb.lib.HsqlTimer;

/**
 * The engine's background task timer, run by HSQLDB's HsqlTimer: one daemon thread running the
 * tasks in due order. Each schedule call returns the
 * task's handle.
 */
public class TaskTimer {

    private final HsqlTimer timer = new HsqlTimer();

    /** Runs task once after delay milliseconds. */
    public Object scheduleOnce(long delay, Runnable task) {
        return timer.scheduleAfter(delay, task);
    }

    /**
     * Runs task after delay milliseconds and then every period milliseconds; with relative set the
     * period counts from the end of the previous run, otherwise from its start.
     */
    public Object schedulePeriodically(long delay, long period, Runnable task, boolean relative) {
        return timer.schedulePeriodicallyAfter(delay, period, task, relative);
    }

    /** As schedulePeriodically. */
    public Object schedule(long delay, long period, Runnable task, boolean relative) {
        return schedulePeriodically(delay, period, task, relative);
    }
}
