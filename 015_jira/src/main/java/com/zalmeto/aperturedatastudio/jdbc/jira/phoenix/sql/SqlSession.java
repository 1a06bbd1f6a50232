package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.NativeDatabase;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.Session;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.result.QueryResult;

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

    /** Limits read by AsyncResultQueue: 0 means no fetch-size cap and an automatic queue depth. */
    int maxFetchSize, asyncQueueDepth;
    final Logger logger = Logger.getLogger(SqlSession.class.getName());
    final LogBuilder logBuilder = new LogBuilder(logger);
    /** Holds results that were read completely ahead of the consumer. */
    final ResultStore resultStore = new ResultStore();
    private final Sources sources = new Sources();
    private final long[] cpuTimes = new long[4];

    /** The driver sessions serving this SQL session's tables. */
    private final java.util.List<Request> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Registers a driver session that serves tables of this SQL session. */
    public void addSession(Request request)
    {
        if (!requests.contains(request))
            requests.add(request);
    }

    /** The driver session whose loaded metadata holds the table, or null. */
    public Session getSession(TableMetadata table)
    {
        NativeDatabase db = table instanceof QueryMetadata ? ((QueryMetadata) table).getDatabase() : null;
        for (Request r : requests)
            if (r.getMetaMap() != null && r.getMetaMap().getDatabase() == db)
                return r;
        return null;
    }

    Sources getSources() { return sources; }

    /** Parses the bound result; the base session has nothing to parse and returns it as is. */
    QueryResult parseResult(QueryResult result) { return result; }

    void addCpuTime(int slot, long nanos) { cpuTimes[slot] += nanos; }

    /** The session's row sources; each source knows the factory that made it. */
    static final class Sources {
        private final java.util.List<Source> list = new java.util.ArrayList<>();
        Source getSource(int i) { return list.get(i); }
    }

    static final class Source {
        private Object factory;
        Object getFactory() { return factory; }
    }

    static final class ResultStore {
        private QueryResult stored;
        void store(QueryResult result) { stored = result; }
    }
}
