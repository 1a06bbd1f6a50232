package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SQL session that owns driver requests; its shared pool runs read-ahead fetches.
 */
public class SqlSession
{
    private static final ExecutorService FETCH_POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "read-ahead");
        t.setDaemon(true);
        return t;
    });

    /** Runs the task on the shared pool; a full or stopped pool throws RejectedExecutionException. */
    public static void submit(Runnable task)
    {
        FETCH_POOL.execute(task);
    }
}
