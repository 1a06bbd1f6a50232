/*
 * Implements one SQL session: it takes request messages, dispatches them by mode to compile,
 * execute, fetch, batch, LOB and transaction-control handlers, and returns a result message for
 * each. The static connect method builds a session from a properties string. It does this by
 * cleaning the cloud options, resolving the adapter, database path and time zone, then opening the
 * session through DatabaseManager. execute sends streaming reads to an AsyncResultQueue run on a
 * shared daemon pool; all other requests go through the synchronized executeResult and then
 * executeStatement. executeStatement works with the database's transaction manager, the undo log
 * and the statement sequence, and commit and rollback both end in finishTransaction. The statement
 * sequence also keys the per-statement clock cache, the savepoint marks and the call-count guard
 * in TimeoutGuard.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseURLParser;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DriverNames;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.Diagnostic;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.Exceptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.ConnectionPropertyKeys;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.AbstractPhoenixProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ErrorList;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ObjectIterator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.StringUtil;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.HsqlProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyLoader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.OptionTokenizer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.TokenizerException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.CryptoProviders;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Deque;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Holds the per-connection state shared by every request: the rights, the isolation and read-only
 * settings, the transaction undo log, savepoints in SessionState, cached date and time values, and
 * warnings. Most request entry points are synchronized on the instance, so one session runs one
 * request at a time. The asynchronous fetch thread enters through fetchResult, which reaches
 * executeResult and so takes the same lock.
 */
public class SqlSession
implements SessionApi {
    /**
     * Set last by closeInternalSession. Volatile so that the unsynchronized isClosed() sees it
     * from other threads.
     */
    private volatile boolean isClosed;
    public Catalog database;
    /**
     * The rights given at connect time. resetSession restores them, and commitInternal checks them
     * for the system user before it starts a checkpoint.
     */
    private final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rights.UserRights initialRights;
    private com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rights.UserRights rights;
    /**
     * Separate rights holder that only its setter and getter touch here.
     */
    private com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rights.RightsHolder secondaryRights;
    public boolean readOnlyDefault;
    /**
     * Session-wide default isolation, copied from the database in the constructor.
     * currentIsolation is the level in force for the current transaction. The two differ only
     * after setIsolationGuarded changes the current one, and commit or rollback without chaining
     * brings them back together.
     */
    int isolationLevel = 2;
    int currentIsolation = 2;
    /**
     * True when the current isolation is 1. checkWritable and isReadOnly treat this the same as
     * read-only.
     */
    boolean readUncommitted;
    /**
     * Undo log size when the current action began, recorded by prepareStatement and by each pass
     * of executeStatement's loop.
     */
    int pendingCount;
    long transactionStart;
    /**
     * Set from the transaction manager's timestamp for every statement executed. It keys
     * refreshClock's date cache, TimeoutGuard's ownership check and savepoint timestamps.
     */
    long statementSequence;
    long connectionTime;
    long lastUsedTime;
    boolean sessionFlag;
    boolean spareFlag;
    boolean inBatch;
    boolean batchMode;
    /**
     * Volatile because another thread may set it. executeStatement checks it before, during and
     * after running a statement and turns it into a rollback plus error 4861.
     */
    volatile boolean aborted;
    /**
     * Checked after a statement runs. When set, executeStatement clears it, waits on commandLock
     * again and runs the statement once more.
     */
    volatile boolean retryRequested;
    /**
     * Undo entries of the open transaction. Its size is the savepoint mark, the pendingCount base,
     * and the test commitInternal uses for whether there is anything to commit.
     */
    com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ObjectArrayList undoLog;
    volatile boolean cancelRequested;
    public com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ScratchBuffer tempBuffersA;
    public com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ScratchBuffer tempBuffersB;
    com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ScratchBuffer tempBuffersC;
    /**
     * Awaited before each transactional statement runs. TimeoutGuard.tick sets its count to 0 to
     * release a waiting statement once the call budget is spent.
     */
    public com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.CountLatch commandLock = new com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.CountLatch();
    /**
     * The last statement run inside a transaction, compared by isCurrentStatement and cleared when
     * the transaction ends.
     */
    CachedStatement lastStatement;
    TimeoutGuard timeoutGuard;
    final String timeZoneId;
    /**
     * Value passed at construction, restored by resetSession through setTimeout.
     */
    final int initialTimeout;
    int timeout;
    int rawOffset;
    boolean dirty;
    /**
     * One-shot row limit. executeText uses it once in place of the request's max rows and then
     * resets it to 0.
     */
    private int pendingRows;
    private final long sessionId;
    int lastIndex = -1;
    private boolean ignoreCase;
    /**
     * Read from the SchemaView option of the first adapter in the result store, or 0 when absent.
     */
    public byte schemaView;
    /**
     * Schema used for unqualified names and for picking the adapter in passthrough mode. It starts
     * as the rights' initial schema through resetRights.
     */
    public ColumnRef defaultSchema;
    public ColumnRef schemaOverride;
    StatementParser parser;
    /**
     * When either flag is set, checkWritableUnlessDeferred skips the read-only check. setWriting
     * drives the nested flag.
     */
    boolean skipWriteCheck;
    boolean skipWriteCheckNested;

    /**
     * Marks the session dirty; finishResult passes the flag to wrapResult for every cursor result
     * afterwards, and nothing in this class clears it.
     */
    public void markDirty() {
        this.dirty = true;
    }

    boolean optionFlag = false;
    public SessionState state;
    int tempDirLimit;
    long stmtCounter;
    int stmtCount;
    /**
     * Maximum nesting depth; only its initial value of 1 appears here.
     */
    int maxDepth = 1;
    public SessionStatements statements;
    public StatementCache rowStore;
    public final Logger logger;
    public final LogBuilder logBuilder;
    int stmtCallLimit;
    /**
     * Call depth passed to the result store before executing. setSessionMode overwrites the
     * default of 2 at connect time.
     */
    int stmtCallDepth = 2;
    public int appWorkarounds;
    int spareCount;
    public final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext resultStore;
    public Calendar clientCalendar;
    public boolean applyClientTimeZone;
    /**
     * Scratch buffer reused by getCharBuffer. It starts empty and only ever grows.
     */
    private char[] charBuffer = com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ArrayUtil.EMPTY_CHAR_ARRAY;
    public static final String LOGGING_FILE_NAME = "ddlogging.properties";
    /**
     * Static and set once, so initLogging configures the LogManager at most once per class loader.
     */
    private static boolean loggingInitialized;
    public static String loggingPath;
    public static String buildId;
    /**
     * Cached per-user fallback directory, filled lazily by getTempDirectory.
     */
    static File tempDirectory;
    /**
     * Binds the session to the thread running executeResult so that current() can find it. It is
     * set on entry and removed in a finally block.
     */
    static final ThreadLocal<SqlSession> currentSession;
    /**
     * One pool shared by all sessions. It runs AsyncResultQueue fetches and any task handed to
     * runAsync.
     */
    static ExecutorService executor = createExecutor();
    /**
     * Created on the first streaming request and reused by later ones. close drains it before
     * tearing the session down.
     */
    AsyncResultQueue asyncFetch;
    /** Logs the asynchronous fetch; a builder of its own, as the fetch thread logs concurrently. */
    public final LogBuilder asyncLogger;
    /** The MaxBufferedRows and cloudasyncqueuesize options of the first connection; 0 when unset. */
    int maxBufferedRows;
    int asyncQueueSize;

    /**
     * Creates the unbounded daemon pool used for asynchronous fetches and
     * registers a shutdown hook that stops it when the JVM exits.
     */
    private static ThreadPoolExecutor createExecutor() {
        // A core size of 0 with a SynchronousQueue means every task is handed straight to a
        // thread, and a new one is made whenever none is idle. Idle threads end after 60 seconds.
        // AbortPolicy only rejects a task once the pool has been shut down.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), new PxThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
        Runtime runtime = Runtime.getRuntime();
        // shutdown lets running fetches finish and accepts no new ones. The pool threads are
        // daemons, so they do not keep the JVM alive.
        Thread thread = new Thread() {

            @Override
            public void run() {
                pool.shutdown();
            }
        };
        // Shares the thread factory's counter, so the hook's name number never repeats a worker
        // thread's number.
        thread.setName("px-shutdown-" + PxThreadFactory.nextId());
        runtime.addShutdownHook(thread);
        return pool;
    }

    /**
     * Submits to the shared executor. After the shutdown hook has run, this throws
     * RejectedExecutionException.
     */
    public static void runAsync(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Three atomic counters indexed by COUNTER_A, COUNTER_B and COUNTER_C. Atomic because other
     * threads may add to them.
     */
    private AtomicLong[] counters;
    public static final int COUNTER_A = 0;
    public static final int COUNTER_B = 1;
    public static final int COUNTER_C = 2;

    /**
     * An index of -1 returns the number of counters, 3, instead of adding. Any other index adds n2
     * atomically and returns the new total; an index outside 0..2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public long addCounter(int n, long n2) {
        if (n == -1) {
            return this.counters.length;
        }
        return this.counters[n].addAndGet(n2);
    }

    /**
     * Returns the session of the request now running on this thread, or null outside
     * executeResult.
     */
    public static SqlSession current() {
        return currentSession.get();
    }

    /**
     * The field order matters here. The logger comes from the database. The isolation, case and
     * flag defaults are copied from the database before SessionState is built. A negative
     * tempDirLimit means the database default. The result store is attached before its first
     * adapter's options are read, and resetRights runs after rights are set because it reads the
     * rights' initial schema.
     */
    SqlSession(final Catalog database, final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rights.UserRights rights, final boolean autoCommit, final boolean readOnlyDefault, final long sessionId, final String timeZoneId, final int initialTimeout, final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext resultStore, int tempDirLimit) {
        this.counters = new AtomicLong[]{new AtomicLong(), new AtomicLong(), new AtomicLong()};
        this.logger = database.logger;
        this.logBuilder = new LogBuilder(this.logger);
        this.asyncLogger = new LogBuilder(this.logger);
        this.sessionId = sessionId;
        this.database = database;
        this.rights = rights;
        this.initialRights = rights;
        this.timeZoneId = timeZoneId;
        this.initialTimeout = initialTimeout;
        this.timeout = initialTimeout;
        this.resultStore = resultStore;
        // Starts with room for 32 entries; it grows as undo entries are added.
        this.undoLog = new com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ObjectArrayList(32, true);
        this.tempBuffersA = new com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ScratchBuffer();
        this.tempBuffersB = new com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ScratchBuffer();
        this.tempBuffersC = new com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ScratchBuffer();
        this.isolationLevel = this.database.defaultIsolation;
        this.ignoreCase = this.database.defaultIgnoreCase;
        this.currentIsolation = this.isolationLevel;
        this.sessionFlag = this.database.defaultSessionFlag;
        this.readOnlyDefault = readOnlyDefault;
        // Only the database default isolation can make this true at construction, since
        // setIsolation rewrites level 1 to 2.
        this.readUncommitted = (this.currentIsolation == 1);
        this.state = new SessionState(this);
        this.state.autoCommit = (autoCommit ? Boolean.TRUE : Boolean.FALSE);
        this.state.readOnly = this.readOnlyDefault;
        // The parser gets its own SessionCatalog, which is separate from the one getSessionCatalog
        // creates lazily.
        this.parser = new StatementParser(this, new SessionCatalog(this.database));
        if (tempDirLimit < 0) {
            tempDirLimit = this.database.getDefaultTempLimit();
        }
        this.setTempDirLimit(tempDirLimit);
        Integer n = null;
        // Options are read only when the first adapter is a RestSession. Otherwise schemaView,
        // maxBufferedRows and asyncQueueSize keep 0.
        if (resultStore != null) {
            resultStore.attach(this);
            if (resultStore.size() > 0 && resultStore.get(0) instanceof com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession) {
                n = ((com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession)resultStore.get(0)).getOptions().getInteger("SchemaView");
                Integer rows = ((com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession)resultStore.get(0)).getOptions().getInteger("MaxBufferedRows");
                Integer queue = ((com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession)resultStore.get(0)).getOptions().getInteger(com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.CloudSession.CLOUD_ASYNC_QUEUE_SIZE_KEY);
                this.maxBufferedRows = rows == null ? 0 : rows;
                this.asyncQueueSize = queue == null ? 0 : queue;
            }
        }
        // Example: a SchemaView option of 3 gives schemaView 3. The value is narrowed to a byte,
        // so 300 would become 44.
        this.schemaView = ((n == null) ? (byte) 0 : n.byteValue());
        this.resetRights();
        this.statements = new SessionStatements(this.database, this);
        this.rowStore = new StatementCache(this.database);
        this.timeoutGuard = new TimeoutGuard();
    }

    /**
     * Drops any schema override and returns the default schema to the rights' initial schema. It
     * is called at construction and by resetSession after the initial rights are restored.
     */
    void resetRights() {
        this.schemaOverride = null;
        this.defaultSchema = this.rights.getInitialSchema();
    }

    @Override
    public long getSessionId() {
        return this.sessionId;
    }

    /**
     * Stops a running asynchronous fetch first, by draining its queue, so that no fetch thread
     * reads through the session while closeInternalSession tears it down.
     */
    @Override
    public void close() {
        if (this.asyncFetch != null && this.asyncFetch.running) {
            this.asyncFetch.drain();
        }
        this.closeInternalSession();
    }

    /**
     * Teardown order: take the first adapter while the result store is still intact, close
     * statements and results, drop the session from the manager, release the database, roll back,
     * and then close the adapter. Database and rights are nulled only after the rollback has used
     * them. isClosed is set last, so a repeated call returns at once.
     */
    public synchronized void closeInternalSession() {
        if (this.isClosed) {
            return;
        }
        final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter connection = this.resultStore.get(0);
        this.statements.closeAll();
        this.statements.resultRegistry.release();
        this.rowStore.reset();
        this.database.sessionManager.removeSession(this);
        DatabaseManager.releaseDatabase(this.database);
        // Runs before the database field is nulled; rollbackInternal reads the database's
        // transaction manager and metadata source.
        this.rollbackInternal(false);
        try {
            // A RestSession is closed with closeInternal, any other adapter with close. Errors
            // from either are ignored so that the rest of the teardown still runs.
            if (connection instanceof com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession) {
                ((com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession)connection).closeInternal();
            }
            else {
                connection.close();
            }
        }
        catch (SqlException ex) {}
        try {
            this.database.eventLog.logSessionEvent(this, "DISCONNECT");
        }
        catch (SqlException ex2) {}
        // The undo log is cleared and the references dropped even when closing the adapter or
        // logging DISCONNECT failed.
        this.undoLog.clear();
        this.database = null;
        this.rights = null;
        this.state.savepoints = null;
        this.state.lastIdentity = null;
        this.isClosed = true;
    }

    @Override
    public boolean isClosed() {
        return this.isClosed;
    }

    /**
     * Stores the session default. Level 1 is raised to 2, and the same value returns at once.
     * Outside a batch the current transaction's level follows immediately; during a batch it
     * applies at the next commit or rollback through setIsolationGuarded.
     */
    @Override
    public synchronized void setIsolation(int isolationLevel) {
        if (isolationLevel == 1) {
            isolationLevel = 2;
        }
        if (isolationLevel == this.isolationLevel) {
            return;
        }
        this.isolationLevel = isolationLevel;
        if (!this.isInBatch()) {
            this.currentIsolation = this.isolationLevel;
            this.readUncommitted = (isolationLevel == 1);
        }
    }

    /**
     * Changes only the current transaction's isolation and rejects the change during a batch with
     * error 3701. Level 1 is raised to 2 here as well. commitInternal, finishTransaction and
     * resetSession use it to bring the current level back to the session default.
     */
    public void setIsolationGuarded(int n) {
        if (this.isInBatch()) {
            throw ErrorFactory.error(3701);
        }
        if (n == 1) {
            n = 2;
        }
        if (this.currentIsolation != n) {
            this.currentIsolation = n;
            this.readUncommitted = (n == 1);
        }
    }

    @Override
    public synchronized int getIsolation() {
        return this.currentIsolation;
    }

    /**
     * Stores the last identity value in SessionState. closeInternalSession nulls it, and
     * resetSession sets it back to 0.
     */
    void setLastCount(final Number lastIdentity) {
        this.state.lastIdentity = lastIdentity;
    }

    public Number getLastCount() {
        return this.state.lastIdentity;
    }

    public Catalog getDatabase() {
        return this.database;
    }

    public String getUsername() {
        return this.rights.getUser().getNameString();
    }

    public com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rights.UserRights getRights() {
        return this.rights;
    }

    public com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rights.RightsHolder getRightsBase() {
        return this.rights;
    }

    public com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rights.RightsHolder getSecondaryRights() {
        return this.secondaryRights;
    }

    public void setRights(final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rights.UserRights rights) {
        this.rights = rights;
    }

    public void setSecondaryRights(final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rights.RightsHolder secondaryRights) {
        this.secondaryRights = secondaryRights;
    }

    int getMaxRows() {
        return this.state.maxRows;
    }

    public int getPendingRows() {
        return this.pendingRows;
    }

    void setPendingRows(final int pendingRows) {
        this.pendingRows = pendingRows;
    }

    /**
     * Passes to the current rights; throws NullPointerException after close, because rights is
     * nulled then.
     */
    void rollbackRights() {
        this.rights.rollbackRights();
    }

    /**
     * Allows a write only when the session is neither read-only nor at isolation 1. Otherwise it
     * throws error 3706.
     */
    void checkWritable() {
        if (!this.state.readOnly && !this.readUncommitted) {
            return;
        }
        throw ErrorFactory.error(3706);
    }

    /**
     * Skips the check while either skip flag is set, for example while setWriting(true) fills the
     * session's own work tables.
     */
    void checkWritableUnlessDeferred() {
        if (!this.skipWriteCheck && !this.skipWriteCheckNested) {
            this.checkWritable();
            return;
        }
    }

    public long getStatementSequence() {
        return this.statementSequence;
    }

    /**
     * Passes the row change to the transaction manager before it happens. The aborted test has no
     * effect on the call.
     */
    public void fireBeforeEvent(final BaseTable baseTable, final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.PersistHandle persistHandle, final Row row, final int[] array) {
        if (this.aborted) {
        }
        // The session is handed along so the transaction manager can attribute the change to this
        // transaction.
        this.database.txManager.beforeRowChange(this, baseTable, persistHandle, row, array);
    }

    void fireAfterEvent(final BaseTable baseTable, final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.PersistHandle persistHandle, final Row row, final int[] array) {
        this.database.txManager.afterRowChange(this, baseTable, persistHandle, row, array);
        if (this.aborted) {
        }
    }

    /**
     * Does nothing once closed. In pure passthrough mode the setting goes to the default schema's
     * adapter and is recorded only if that adapter exists. Otherwise a real change first commits
     * the open transaction, so the pending work is not left under the old mode.
     */
    @Override
    public synchronized void setAutoCommit(final boolean b) {
        if (this.isClosed) {
            return;
        }
        // In passthrough mode the adapter is told even when the flag does not change.
        if (this.database.metadataSource.isPurePassthrough()) {
            final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter connection = this.getResultFor(this.getDefaultSchema().name);
            if (connection != null) {
                new MetadataStatement(null, null, connection).setAutoCommit(b);
                this.state.autoCommit = com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.map.ValuePool.getBoolean(b);
            }
        }
        else if (this.state.autoCommit != b) {
            this.commitInternal(false);
            this.state.autoCommit = com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.map.ValuePool.getBoolean(b);
        }
    }

    /**
     * Opens a transaction action for a statement run outside executeStatement. The undo log size
     * is recorded first so that a later rollback of the action knows where it began.
     */
    public void prepareStatement(final CachedStatement cachedStatement) {
        this.pendingCount = this.undoLog.size();
        this.database.txManager.beginAction(this, cachedStatement);
        this.database.txManager.beginActionResume(this);
    }

    /**
     * Ends the statement in the result registry. In error mode 2, results opened since this
     * statement's sequence are closed and the action is rolled back. Otherwise the update count
     * goes into diagnostics slot 2, or 0 when the result is not an update count, and the actions
     * are completed.
     */
    public void onResult(final QueryResult queryResult) {
        this.statements.resultRegistry.endStatement();
        if (queryResult.mode == 2) {
            this.statements.resultRegistry.closeSince(this.statementSequence);
            this.database.txManager.rollbackAction(this);
        }
        else {
            this.state.diagnostics[2] = ((queryResult.mode == 1) ? Integer.valueOf(queryResult.getUpdateCount()) : com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.map.ValuePool.INTEGER_0);
            this.database.txManager.completeActions(this);
        }
    }

    /**
     * True only when the statement is the one last run in this transaction and either the current
     * isolation is 4 or 8 or the statement writes to no tables.
     */
    public boolean isCurrentStatement(final CachedStatement o) {
        if (this.lastStatement == o) {
            if (this.currentIsolation == 4 || this.currentIsolation == 8) {
                return true;
            }
            if (o.getTableNamesForWrite().length == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a transaction in the transaction manager for this session.
     */
    public void notifyCommit() {
        this.database.txManager.beginTransaction(this);
    }

    @Override
    public synchronized void clearWarningsInternal() {
    }

    /**
     * Throws 1303 when closed. If the transaction manager cannot prepare a commit, the transaction
     * is rolled back first and then 4861 is thrown.
     */
    @Override
    public synchronized void checkOpen() {
        if (this.isClosed) {
            throw ErrorFactory.error(1303);
        }
        if (!this.database.txManager.prepareCommit(this)) {
            this.rollbackInternal(false);
            throw ErrorFactory.error(4861);
        }
    }

    /**
     * Does nothing when closed or when depth > 0, which means inside a nested routine. With no
     * batch and an empty undo log there is nothing to commit, so only read-only and isolation go
     * back to their defaults. A refused commit rolls back and throws 4861.
     */
    @Override
    public synchronized void commitInternal(final boolean b) {
        if (this.isClosed) {
            return;
        }
        if (this.state.depth > 0) {
            return;
        }
        if (!this.inBatch && this.undoLog.size() == 0) {
            this.state.readOnly = this.readOnlyDefault;
            this.setIsolationGuarded(this.isolationLevel);
            return;
        }
        // The transaction manager decides first. The passthrough adapter is committed only after
        // that succeeds.
        if (!this.database.txManager.commitTransaction(this)) {
            this.rollbackInternal(b);
            throw ErrorFactory.error(4861);
        }
        // With no adapter for the default schema, nothing is sent to a remote source and the local
        // commit still completes.
        if (this.database.metadataSource.isPurePassthrough()) {
            final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter connection = this.getResultFor(this.getDefaultSchema().name);
            if (connection != null) {
                new MetadataStatement(null, null, connection).commit();
            }
        }
        // The argument carries through as the chain flag; when true, the transaction's read-only
        // and isolation settings stay for the next one.
        this.finishTransaction(true, b);
        // database is checked because it is nulled at close. A checkpoint starts only for sessions
        // whose initial rights are not the system's, and only when the event log asks for one.
        if (this.database != null && !this.initialRights.isSystem() && this.database.eventLog.needsCheckpoint()) {
            this.database.checkpointRunner.start();
        }
    }

    /**
     * Same guards as commitInternal. A passthrough adapter is rolled back first, then the local
     * transaction manager, and finally the shared cleanup in finishTransaction.
     */
    @Override
    public synchronized void rollbackInternal(final boolean b) {
        if (this.isClosed) {
            return;
        }
        if (this.state.depth > 0) {
            return;
        }
        if (this.database.metadataSource.isPurePassthrough()) {
            final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter connection = this.getResultFor(this.getDefaultSchema().name);
            if (connection != null) {
                new MetadataStatement(null, null, connection).rollback();
            }
        }
        this.database.txManager.rollback(this);
        this.finishTransaction(false, b);
    }

    /**
     * Common end of commit and rollback. It clears savepoints and their timestamps, the undo log,
     * transaction-scoped results, navigators and LOBs, and the last statement. It then writes
     * deferred events and logs COMMIT or ROLLBACK when logging is on. Unless chaining, it restores
     * read-only and isolation defaults.
     */
    private void finishTransaction(final boolean b, final boolean b2) {
        // savepoints is nulled by closeInternalSession, so this must not run after close; the
        // isClosed guards in commit and rollback make sure of that.
        this.state.savepoints.clear();
        this.state.savepointTimestamps.clear();
        this.undoLog.clear();
        this.statements.resultRegistry.endTransaction();
        this.statements.clearTransactionNavigators();
        this.statements.clearLobs();
        this.lastStatement = null;
        // Deferred log entries are written on both commit and rollback and then dropped.
        this.releaseDeferredEvents();
        if (!b2) {
            this.state.readOnly = this.readOnlyDefault;
            this.setIsolationGuarded(this.isolationLevel);
        }
        final TransactionMarker marker = b ? TransactionMarker.COMMIT : TransactionMarker.ROLLBACK;
        // The log level decides whether the marker is written at all; level 0 skips it.
        if (this.database.eventLog.getLogLevel() > 0) {
            this.database.eventLog.logTransaction(this, marker, null, QueryResult.UPDATE_ZERO, 1);
        }
    }

    /**
     * Returns an open session to its connect-time state: rolls back, closes every statement and
     * result, clears LOBs and the row store, and restores autocommit on, identity 0, temp limit,
     * initial rights and schema, timeout, case handling, isolation and the session flag.
     * readOnlyDefault is kept as it was.
     */
    @Override
    public synchronized void resetSession() {
        if (this.isClosed) {
            return;
        }
        // Rolled back first, so that no open transaction outlives the statements being closed
        // below.
        this.rollbackInternal(false);
        this.statements.closeAll();
        this.statements.resultRegistry.clearAll();
        this.statements.clearLobs();
        this.rowStore.reset();
        this.state.lastIdentity = com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.map.ValuePool.INTEGER_0;
        this.state.autoCommit = Boolean.TRUE;
        this.setTempDirLimit(this.database.getDefaultTempLimit());
        this.rights = this.initialRights;
        this.resetRights();
        this.setTimeout(this.initialTimeout);
        this.pendingRows = 0;
        this.ignoreCase = this.database.defaultIgnoreCase;
        this.setIsolationGuarded(this.isolationLevel);
        this.sessionFlag = this.database.defaultSessionFlag;
    }

    /**
     * Records the undo log size and statement sequence under the name. Reusing a name removes the
     * old entry first, so the savepoint moves to the newest position with the current mark.
     * Example: with an undo log of 5 entries, setting "a" stores 5.
     */
    @Override
    public synchronized void savepointSet(final String s) {
        final int index = this.state.savepoints.getIndex(s);
        if (index != -1) {
            this.state.savepoints.remove(s);
            this.state.savepointTimestamps.removeAt(index);
        }
        // savepoints and savepointTimestamps are parallel lists; both are changed together so that
        // their indexes stay aligned.
        this.state.savepoints.add(s, com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.Integers.valueOf(this.undoLog.size()));
        this.state.savepointTimestamps.addLong(this.statementSequence);
    }

    /**
     * Throws 4821 for an unknown name. Otherwise it gives the savepoint's index to the transaction
     * manager's rollbackSavepoint.
     */
    @Override
    public synchronized void savepointRelease(final String s) {
        if (this.isClosed) {
            return;
        }
        final int index = this.state.savepoints.getIndex(s);
        if (index < 0) {
            throw ErrorFactory.error(4821, s);
        }
        // The index, not the name, is passed; it comes from the same list savepointSet appends to.
        this.database.txManager.rollbackSavepoint(this, index);
    }

    /**
     * Passes index 0, the oldest savepoint, to the transaction manager's rollbackSavepoint.
     */
    public synchronized void releaseLatest() {
        if (this.isClosed) {
            return;
        }
        this.database.txManager.rollbackSavepoint(this, 0);
    }

    /**
     * Forwards the two values to the transaction manager's rollbackPartial; does nothing once
     * closed.
     */
    public synchronized void notifyCounter(final int n, final long n2) {
        if (this.isClosed) {
            return;
        }
        this.database.txManager.rollbackPartial(this, n, n2);
    }

    /**
     * Drops the named savepoint and every one set after it, without touching the undo log.
     * Example: savepoints a, b, c and rolling back to b (index 1) removes c and then b, leaving a.
     * An unknown name throws 4821.
     */
    @Override
    public synchronized void savepointRollback(final String s) {
        final int index = this.state.savepoints.getIndex(s);
        if (index < 0) {
            throw ErrorFactory.error(4821, s);
        }
        // Each pass removes the newest name and its timestamp, so the two lists stay aligned.
        while (this.state.savepoints.size() > index) {
            this.state.savepoints.remove(this.state.savepoints.size() - 1);
            this.state.savepointTimestamps.removeLast();
        }
    }

    public boolean isInBatch() {
        return this.inBatch;
    }

    /**
     * While set, executeStatement rejects any statement run at depth > 0 with error 6000.
     */
    public void markReadOnly() {
        this.state.restrictedAccess = Boolean.TRUE;
    }

    public void setIgnoreCase(final boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public boolean getIgnoreCase() {
        return this.ignoreCase;
    }

    /**
     * Changes only the current transaction. Clearing read-only is refused with 455 when the
     * database itself is read-only, and any change during a batch is refused with 3701.
     */
    public void setReadOnly(final boolean readOnly) {
        if (!readOnly && this.database.readOnly) {
            throw ErrorFactory.error(455);
        }
        if (this.isInBatch()) {
            throw ErrorFactory.error(3701);
        }
        this.state.readOnly = (readOnly ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * The same check against a read-only database. Outside a batch the new default also applies to
     * the current transaction at once; during a batch it waits for the next commit or rollback.
     */
    @Override
    public synchronized void setReadOnlyDefault(final boolean readOnlyDefault) {
        if (!readOnlyDefault && this.database.readOnly) {
            throw ErrorFactory.error(455);
        }
        this.readOnlyDefault = readOnlyDefault;
        if (!this.isInBatch()) {
            this.state.readOnly = this.readOnlyDefault;
        }
    }

    /**
     * Reports read-only either when the transaction is read-only or when isolation 1 is in force.
     */
    public boolean isReadOnly() {
        return this.state.readOnly || this.readUncommitted;
    }

    @Override
    public synchronized boolean isReadOnlyFlag() {
        return this.readOnlyDefault;
    }

    @Override
    public synchronized boolean getAutoCommitFlag() {
        return this.state.autoCommit;
    }

    /**
     * Fixed at 524288 bytes, which is 512 KiB.
     */
    @Override
    public synchronized int getStreamBlockSize() {
        return 524288;
    }

    @Override
    public String getDbUrl() {
        return this.database.getConnectionUrl();
    }

    /**
     * Wall-clock time at construction, in milliseconds.
     */
    private final long creationTime = System.currentTimeMillis();
    /**
     * Clock cache: clockSequence is the statement sequence for which clockMillis was read, so all
     * date and time values within one statement share the same instant.
     */
    long clockStart;
    long clockSequence;
    long clockMillis;
    /**
     * Each cached value is built on first use and cleared by refreshClock when the statement
     * sequence moves on.
     */
    private com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampData epochDate;
    private com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampData localTimestampTz;
    private com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampData localTimestamp;
    private com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeData utcTime;
    private com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeData localTime;
    /**
     * Created on the first warning and kept to at most 10 entries by addWarning.
     */
    ErrorList warnings;
    private Calendar calendar;
    private Calendar utcCalendar;
    com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes.TypeCache typeCache;
    SessionCatalog catalog;
    SimpleDateFormat dateFormat;
    SimpleDateFormat monthFormat;

    public boolean isAutoCommitState() {
        return this.rights.isAdmin();
    }

    public long getCreationTime() {
        return this.creationTime;
    }

    public int getUndoSize() {
        return this.undoLog.size();
    }

    public long getConnectionTime() {
        return this.connectionTime;
    }

    /**
     * Resets the shared parser to the new text and compiles one statement of the given type; not
     * reentrant because the parser is shared.
     */
    public CachedStatement parse(final String sql, final int type) {
        this.parser.reset(sql);
        return this.parser.compileStatement(type);
    }

    /**
     * A compile timestamp of Long.MAX_VALUE means the statement is never older than a schema
     * change, so the reload paths that compare compileTimestamp with schemaChangeTimestamp never
     * discard it.
     */
    public CachedStatement parseStatement(final String sql) {
        this.parser.reset(sql);
        final CachedStatement statement = this.parser.compileStatement(0);
        statement.setCompileTimestamp(Long.MAX_VALUE);
        return statement;
    }

    /**
     * While an asynchronous fetch runs, requests aimed at it are answered from its queue instead
     * of running again. A streaming query with a positive fetch size starts a new fetch.
     * Everything else goes to executeResult. At CONFIG level the request and result are logged
     * with their start time.
     */
    @Override
    public QueryResult execute(final QueryResult queryResult) {
        final long currentTimeMillis = System.currentTimeMillis();
        QueryResult queryResult2 = null;
        int queueCapacity = 0;
        // Routing while a fetch runs: mode 13 for the fetch's result id takes one block, and mode
        // 40 for that id drains the queue and returns what it gives. Mode 32 drains and then still
        // runs below. Any other request takes the aggregated result, and runs below only if that
        // is null.
        if (this.asyncFetch != null && this.asyncFetch.running) {
            if (queryResult.mode == 13 && queryResult.getResultId() == this.asyncFetch.resultId) {
                queryResult2 = this.asyncFetch.takeSingleResult();
            }
            else if (queryResult.mode == 40 && queryResult.getResultId() == this.asyncFetch.resultId) {
                queryResult2 = this.asyncFetch.drain();
            }
            else if (queryResult.mode == 32) {
                // The drained value is not kept, so the request itself still goes to executeResult
                // and closes the session there.
                this.asyncFetch.drain();
            }
            else {
                queryResult2 = this.asyncFetch.takeAggregatedResult();
            }
        }
        if (queryResult2 == null) {
            // Only modes 35 and 34 with streaming mode 1 and a fetch size above 0 run
            // asynchronously. The first block is taken here, and later blocks come through the
            // mode 13 path above.
            if (queryResult.streamingMode == 1 && (queryResult.mode == 35 || queryResult.mode == 34) && queryResult.getFetchSize() > 0) {
                if (this.asyncFetch == null) {
                    this.asyncFetch = new AsyncResultQueue(this);
                }
                this.asyncFetch.attachResult(queryResult);
                // The queue is both Runnable and buffer: the pool thread fills it through
                // fetchResult while this thread takes from it.
                SqlSession.executor.execute(this.asyncFetch);
                queryResult2 = this.asyncFetch.takeResult();
                // Kept only for the log line; 0 means no asynchronous fetch was started and the
                // pair is left out.
                queueCapacity = this.asyncFetch.queueCapacity;
            }
            else {
                queryResult2 = this.executeResult(queryResult);
            }
        }
        if (this.logger.isLoggable(Level.CONFIG)) {
            try {
                // A new builder per call, because asyncLogger and logBuilder may be in use by the
                // fetch thread. Logging failures are caught so that they never replace the result.
                final LogBuilder logBuilder = new LogBuilder(this.logger);
                logBuilder.startLogMessage(!queryResult2.isError(), currentTimeMillis);
                if (this.database != null) {
                    logBuilder.addLogPair("databaseID", this.database.databaseId).addLogPair("sessionID", this.sessionId);
                    if (queueCapacity != 0) {
                        logBuilder.addLogPair("queueCapacity", queueCapacity);
                    }
                }
                queryResult.appendLog(logBuilder, true);
                queryResult2.appendLog(logBuilder, false);
                logBuilder.log(Level.CONFIG, "Session.execute");
            }
            catch (Exception ex) {
                this.logger.logp(Level.CONFIG, this.logger.getName(), "Session.execute", "error while logging", (Throwable)ex);
            }
        }
        return queryResult2;
    }

    /**
     * Runs a request on the asynchronous fetch thread. While it runs, the state names the fetch
     * queue, so that the rows read are handed over in blocks.
     */
    QueryResult fetchResult(final QueryResult queryResult) {
        // Set just for the duration of the call; the finally block clears it even on error, so a
        // later request on the session thread does not hand rows to the queue.
        this.state.asyncFetch = this.asyncFetch;
        try {
            return this.executeResult(queryResult);
        }
        finally {
            this.state.asyncFetch = null;
        }
    }

    /**
     * Synchronized, so requests from the client thread and the fetch thread never run at the same
     * time. Each request resets the result properties, max rows, batch mode and the thread state,
     * then dispatches on mode. Any Throwable becomes an error result instead of propagating.
     */
    public synchronized QueryResult executeResult(final QueryResult queryResult) {
        if (this.isClosed) {
            return QueryResult.newErrorResult(ErrorFactory.error(1353));
        }
        // current() works for code called from this request; the finally block removes the binding
        // so it does not leak to the pooled thread's next task.
        SqlSession.currentSession.set(this);
        try {
            // Text starting with DDMETADATA is a metadata request. In passthrough mode it goes
            // straight to the adapter; otherwise it is rewritten into a local query and continues
            // through the normal dispatch.
            if (queryResult.getMainString() != null && queryResult.getMainString().startsWith("DDMETADATA")) {
                if (this.database.metadataSource.isPurePassthrough()) {
                    return this.executeMetaResult(queryResult);
                }
                queryResult.setMainString(NameParser.translateMetadataQuery(queryResult.getMainString()));
            }
            this.state.resultProperties = queryResult.resultProperties;
            this.state.maxRows = 0;
            this.batchMode = false;
            // Clears per-thread state left behind by an earlier request on this thread.
            com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.java.ThreadState.reset();
            CachedStatement statement;
            switch (queryResult.mode) {
                // Fetches the next rows of an open result, passing the result id, a row position
                // carried in the update count field, and the fetch size.
                case 13: {
                    return this.statements.fetchRows(queryResult.getResultId(), queryResult.getUpdateCount(), queryResult.getFetchSize());
                }
                case 18: {
                    return this.executeLob((com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.LobResult)queryResult);
                }
                case 7: {
                    return this.getSessionInfo(queryResult.getAttributeId());
                }
                case 6: {
                    return this.executeSessionCommand(queryResult);
                }
                case 37: {
                    // Compiles or reuses a prepared statement. Only SELECT_CURSOR and CALL
                    // statements have their prepared result registered, so later requests can find
                    // it by id.
                    statement = this.rowStore.acquire(this, queryResult);
                    final QueryResult prepared = QueryResult.newPreparedStatementResult(statement);
                    if (statement.getType() == CachedStatement.SELECT_CURSOR || statement.getType() == CachedStatement.CALL) {
                        this.statements.registerResult(queryResult, prepared);
                    }
                    return this.finishResult(queryResult, prepared);
                }
                case 38: {
                    switch (queryResult.getStatementType()) {
                        // Type 10027 sets a savepoint named by the main string. Every other type
                        // is accepted and ignored with a zero update count.
                        case 10027: {
                            this.savepointSet(queryResult.getMainString());
                            break;
                        }
                    }
                    return QueryResult.UPDATE_ZERO;
                }
                case 41: {
                    return this.finishResult(queryResult, this.executeBatchPrepared(queryResult));
                }
                // An update count of -1 means no row limit; any other value, including 0, is
                // stored as the limit.
                case 35: {
                    final int updateCount = queryResult.getUpdateCount();
                    if (updateCount == -1) {
                        this.state.maxRows = 0;
                    }
                    else {
                        this.state.maxRows = updateCount;
                    }
                    this.resultStore.setCallLimit(this.stmtCallLimit);
                    this.resultStore.setCallDepth(this.stmtCallDepth);
                    statement = queryResult.statement;
                    // A cached statement older than the last schema change is replaced by a fresh
                    // one from the row store, looked up by statement id; error 1252 when the id is
                    // unknown.
                    if (statement == null || statement.compileTimestamp < this.database.schemaManager.schemaChangeTimestamp) {
                        final long statementId = queryResult.getStatementId();
                        statement = this.rowStore.getStatement(this, statementId);
                        queryResult.setStatement(statement);
                        if (statement == null) {
                            return QueryResult.newErrorResult(ErrorFactory.error(1252));
                        }
                    }
                    return this.finishResult(queryResult, this.executeStatement(statement, (Object[])queryResult.valueData, queryResult.queryTimeout));
                }
                case 22: {
                    // Acquires the statement and runs it through dispatchRollback; the response
                    // carries both the prepared statement and its result.
                    statement = this.rowStore.acquire(this, queryResult);
                    final QueryResult loadResult = this.dispatchRollback(statement);
                    return QueryResult.newPrepareResponse(statement, loadResult);
                }
                case 8: {
                    // batchMode is set only for the two batch modes; every request clears it on
                    // entry.
                    this.batchMode = true;
                    this.resultStore.setCallLimit(this.stmtCallLimit);
                    this.resultStore.setCallDepth(this.stmtCallDepth);
                    return this.finishResult(queryResult, this.executeBatchNames(queryResult));
                }
                case 9: {
                    this.batchMode = true;
                    this.resultStore.setCallLimit(this.stmtCallLimit);
                    this.resultStore.setCallDepth(this.stmtCallDepth);
                    return this.finishResult(queryResult, this.executeCallBatch(queryResult));
                }
                case 34: {
                    this.resultStore.setCallLimit(this.stmtCallLimit);
                    this.resultStore.setCallDepth(this.stmtCallDepth);
                    return this.finishResult(queryResult, this.executeText(queryResult));
                }
                case 33: {
                    // Transaction control by action type: 0 and 6 commit, 1 and 7 roll back, 6 and
                    // 7 chaining, 12 runs checkOpen, and 2 and 4 release or roll back the
                    // savepoint named in the main string. Other action types do nothing.
                    switch (queryResult.getActionType()) {
                        case 0: {
                            this.commitInternal(false);
                            break;
                        }
                        case 6: {
                            this.commitInternal(true);
                            break;
                        }
                        case 12: {
                            this.checkOpen();
                            break;
                        }
                        case 1: {
                            this.rollbackInternal(false);
                            break;
                        }
                        case 7: {
                            this.rollbackInternal(true);
                            break;
                        }
                        case 2: {
                            this.savepointRelease(queryResult.getMainString());
                            break;
                        }
                        case 4: {
                            this.savepointRollback(queryResult.getMainString());
                            break;
                        }
                    }
                    return QueryResult.UPDATE_ZERO;
                }
                case 24: {
                    return this.executeFetchNext(queryResult);
                }
                case 25: {
                    return this.executeFetchPrev(queryResult);
                }
                case 40: {
                    this.closeNavigator(queryResult.getResultId());
                    return QueryResult.UPDATE_ZERO;
                }
                case 36: {
                    this.rowStore.release(queryResult.getStatementId());
                    return QueryResult.UPDATE_ZERO;
                }
                case 32: {
                    // Closes the whole session, drain and all, and still answers with a zero
                    // update count.
                    this.close();
                    return QueryResult.UPDATE_ZERO;
                }
                default: {
                    // Any mode not listed is answered with runtime error 201 instead of an
                    // exception.
                    return QueryResult.newErrorResult(ErrorFactory.runtimeError(201, "Session"));
                }
            }
        }
        catch (Throwable t) {
            String sql = queryResult.getMainString();
            // When the error detail level is 1, the SQL text of a failed prepare (mode 37) is left
            // out of the error.
            if (queryResult.mode == 37 && this.database.getDatabaseProperties().getErrorDetailLevel() == 1) {
                sql = null;
            }
            return QueryResult.newErrorResultForSql(t, sql);
        }
        finally {
            // Always removed, even when the request returned early or failed.
            SqlSession.currentSession.remove();
        }
    }

    /**
     * Passes the DDMETADATA text unchanged to the default schema's adapter.
     */
    private QueryResult executeMetaResult(final QueryResult queryResult) {
        final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter connection = this.getResultFor(this.getDefaultSchema().name);
        return new MetadataStatement(null, queryResult.getMainString(), connection).executeQuery();
    }

    /**
     * A cursor result (mode 3) is first registered through wrapResult with the dirty flag. Pending
     * warnings are then moved onto the result and cleared from the session.
     */
    private QueryResult finishResult(final QueryResult queryResult, final QueryResult queryResult2) {
        QueryResult queryResult3 = queryResult2;
        if (queryResult3.mode == 3) {
            queryResult3 = this.statements.wrapResult(queryResult, queryResult3, this.dirty);
        }
        if (this.warnings != null && this.warnings.size() > 0) {
            // A plain update count is copied into a new result first, so warnings are added to a
            // fresh object instead of a possibly shared constant.
            if (queryResult3.mode == 1) {
                queryResult3 = new QueryResult(1, queryResult3.getUpdateCount());
            }
            queryResult3.addWarnings(this.drainWarnings());
        }
        return queryResult3;
    }

    @Override
    public com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowBuffer getNavigator(final long n, final int n2, final int n3) {
        return this.statements.getRows(n, n2, n3);
    }

    @Override
    public synchronized void closeNavigator(final long n) {
        this.statements.closeNavigator(n);
    }

    /**
     * Compiles the text into one or more statements and runs them in order with no parameters.
     * When several run, their update counts are added up. Execution stops at the first error, and
     * that error is returned.
     */
    public QueryResult executeText(final QueryResult queryResult) {
        final String sql = queryResult.getMainString();
        final int updateCount = queryResult.getUpdateCount();
        // Example: with updateCount 100 and pendingRows 50, maxRows becomes 50 and pendingRows
        // goes back to 0; the next request with 100 gets 100. An updateCount of -1 always means no
        // limit.
        if (updateCount == -1) {
            this.state.maxRows = 0;
        }
        else if (this.pendingRows == 0) {
            this.state.maxRows = updateCount;
        }
        else {
            this.state.maxRows = this.pendingRows;
            this.pendingRows = 0;
        }
        List<CachedStatement> compiled;
        try {
            // A compile failure for any statement returns its error before any statement runs.
            compiled = this.parser.compileStatements(sql, queryResult, this);
        }
        catch (Throwable t) {
            return QueryResult.newErrorResult(t);
        }
        // A batch of several statements drops the result properties, and any statement in group
        // 2003 makes the whole text fail as an unsupported compound SELECT.
        if (compiled.size() > 1) {
            this.state.resultProperties = null;
            for (final CachedStatement cachedStatement : compiled) {
                if (cachedStatement.getGroup() == 2003) {
                    return QueryResult.newErrorResult(Exceptions.unsupportedCommand("Compound SELECT"));
                }
            }
        }
        QueryResult queryResult2 = null;
        QueryResult queryResult3 = null;
        // Every statement gets the request's generated-key settings before it runs.
        for (final CachedStatement cachedStatement2 : compiled) {
            cachedStatement2.setGeneratedColumnInfo(queryResult.getGeneratedKeyMode(), queryResult.getGeneratedKeyColumns());
            queryResult2 = this.executeStatement(cachedStatement2, com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.map.ValuePool.EMPTY_OBJECT_ARRAY, queryResult.queryTimeout);
            // Mode 2 is an error; the loop stops and the error is returned as the final result.
            if (queryResult2.mode == 2) {
                break;
            }
            // Results that are not update counts are skipped for summing; only the last one can be
            // returned.
            if (queryResult2.mode != 1) {
                continue;
            }
            if (queryResult3 == null) {
                // UPDATE_ONE and UPDATE_ZERO are shared constants, so they are copied before later
                // counts are added into them.
                if (queryResult2 == QueryResult.UPDATE_ONE || queryResult2 == QueryResult.UPDATE_ZERO) {
                    queryResult3 = new QueryResult(1, queryResult2.getUpdateCount());
                }
                else {
                    queryResult3 = queryResult2;
                }
            }
            else {
                // Example: counts 2, 3 and 0 give an accumulated 5, built on a private copy or the
                // first non-shared result.
                final QueryResult queryResult4 = queryResult3;
                queryResult4.updateCount += queryResult2.updateCount;
            }
        }
        // The summed count is returned only when the last statement was itself an update count;
        // otherwise the last statement's own result is returned.
        if (queryResult3 != null && queryResult2.mode == 1) {
            return queryResult3;
        }
        return queryResult2;
    }

    /**
     * Compiles and runs one statement with no parameters and no call limit; compile errors come
     * back as an error result.
     */
    public QueryResult executeDirect(final String s) {
        try {
            return this.executeStatement(this.parseStatement(s), com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.map.ValuePool.EMPTY_OBJECT_ARRAY, 0);
        }
        catch (SqlException ex) {
            return QueryResult.newErrorResult((Throwable) ex);
        }
    }

    /**
     * Checks abort, depth and autocommit rules, then runs the statement. Statements that are not
     * transactional run once directly. Transactional ones run inside a transaction-manager action,
     * with waiting, the call guard and retry. When autocommit applies, the result is then
     * committed, or rolled back on error.
     */
    public QueryResult executeStatement(CachedStatement statement, final Object[] array, final int n) {
        // A session aborted from outside rolls back and refuses further work until the abort is
        // cleared elsewhere.
        if (this.aborted) {
            this.rollbackInternal(false);
            return QueryResult.newErrorResult(ErrorFactory.error(4861));
        }
        // Inside a routine (depth > 0), statements that commit on their own and any statement in a
        // restricted-access session are refused with 6000.
        if (this.state.depth > 0 && (this.state.restrictedAccess || statement.isAutoCommit())) {
            return QueryResult.newErrorResult(ErrorFactory.error(6000));
        }
        // A statement that commits on its own needs a writable session and commits any open work
        // first; a failure of that commit is only logged as a warning.
        if (statement.isAutoCommit()) {
            if (this.isReadOnly()) {
                return QueryResult.newErrorResult(ErrorFactory.error(3706));
            }
            try {
                this.commitInternal(false);
            }
            catch (SqlException ex) {
                this.database.eventLog.logWarning("Exception at commit");
            }
        }
        this.state.currentStatement = statement;
        // Statements that are not transactional get a new sequence and parameters and run with no
        // action, guard or autocommit handling; their result is returned as is.
        if (!statement.isTransactionStatement()) {
            // A new sequence invalidates the clock cache and the call guard of the previous
            // statement.
            this.statementSequence = this.database.txManager.nextTimestamp();
            this.state.setParameters(array);
            if (this.database.eventLog.getLogLevel() >= 2) {
                this.database.eventLog.logStatement(this, statement, array, QueryResult.UPDATE_ZERO, 2);
            }
            final QueryResult result = statement.execute(this);
            this.state.currentStatement = null;
            return result;
        }
        QueryResult result;
        // Repeats while another session asks this statement to be run again.
        while (true) {
            // Repeated on every pass, so a retried statement starts its action from the current
            // undo log size.
            this.pendingCount = this.undoLog.size();
            this.database.txManager.beginAction(this, statement);
            // The transaction manager may replace or clear the current statement while beginning
            // the action; a cleared one gives error 1252.
            statement = this.state.currentStatement;
            if (statement == null) {
                return QueryResult.newErrorResult(ErrorFactory.error(1252));
            }
            if (this.aborted) {
                this.rollbackInternal(false);
                this.state.currentStatement = null;
                return QueryResult.newErrorResult(ErrorFactory.error(4861));
            }
            // The statement's limit is given to the guard; 0 leaves the guard inactive. The wait
            // on commandLock may be cut short by tick().
            this.timeoutGuard.start(n);
            try {
                // An interrupt during the wait is turned into an abort, which the check below
                // handles as a rollback.
                this.commandLock.await();
            }
            catch (InterruptedException ex2) {
                this.aborted = true;
            }
            // An exhausted call budget becomes error 4872, ends the action through onResult and
            // leaves the loop, so the autocommit step below rolls back.
            if (this.timeoutGuard.takeAborted()) {
                result = QueryResult.newErrorResult(ErrorFactory.error(4872));
                this.onResult(result);
                break;
            }
            if (this.aborted) {
                this.rollbackInternal(false);
                this.state.currentStatement = null;
                return QueryResult.newErrorResult(ErrorFactory.error(4861));
            }
            // Parameters are bound only after the wait, just before running.
            this.database.txManager.beginActionResume(this);
            this.state.setParameters(array);
            result = statement.execute(this);
            if (this.database.eventLog.getLogLevel() >= 2) {
                this.database.eventLog.logStatement(this, statement, array, result, 2);
            }
            // Kept for isCurrentStatement, taking any statement the transaction manager may have
            // substituted.
            this.lastStatement = this.state.currentStatement;
            this.onResult(result);
            // An abort during execution discards the result and wraps its exception into error
            // 4861 after rollback.
            if (this.aborted) {
                this.rollbackInternal(false);
                this.state.currentStatement = null;
                return QueryResult.newErrorResult(ErrorFactory.error(result.getException(), 4861, null));
            }
            // Only a retry request from another thread repeats the loop; it waits on commandLock
            // again before the next pass.
            if (!this.retryRequested) {
                break;
            }
            this.retryRequested = false;
            try {
                this.commandLock.await();
            }
            catch (InterruptedException ex3) {
                this.aborted = true;
            }
        }
        // Autocommit applies only at depth 0. An error result is rolled back and any other result
        // is committed; a failure there turns the result into error 4861.
        if (this.state.depth == 0 && (this.state.autoCommit || statement.isAutoCommit())) {
            try {
                if (result.mode == 2) {
                    this.rollbackInternal(false);
                }
                else {
                    this.commitInternal(false);
                }
            }
            catch (Exception ex4) {
                this.state.currentStatement = null;
                return QueryResult.newErrorResult(ErrorFactory.error(4861, ex4));
            }
        }
        this.state.currentStatement = null;
        return result;
    }

    /**
     * Runs one prepared statement over every parameter row of the batch. The statement is reloaded
     * when stale, as in mode 35. A statement that supports batches runs in one call; otherwise
     * each row runs through executeStatement and gets one entry in the count array.
     */
    private QueryResult executeCallBatch(final QueryResult queryResult) {
        CachedStatement statement = queryResult.statement;
        if (statement == null || statement.compileTimestamp < this.database.schemaManager.schemaChangeTimestamp) {
            final long statementId = queryResult.getStatementId();
            statement = this.rowStore.getStatement(this, statementId);
            if (statement == null) {
                return QueryResult.newErrorResult(ErrorFactory.error(1252));
            }
        }
        // Resumes the transaction-manager action before any row runs.
        this.database.txManager.beginActionResume(this);
        int n = 0;
        final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowNavigator navigator = queryResult.getBatchNavigator();
        // The statement's own batch execution handles all rows; current statement is cleared in
        // finally even when it throws.
        if (statement.isBatchStatement()) {
            this.state.currentStatement = statement;
            try {
                return statement.executeBatch(this, navigator);
            }
            finally {
                this.state.currentStatement = null;
            }
        }
        // Sized for every row; shortened below when a row fails.
        int[] array = new int[navigator.getSize()];
        QueryResult generatedKeys = null;
        if (statement.hasGeneratedKeys()) {
            generatedKeys = QueryResult.newGeneratedKeysResult(statement.getGeneratedResultMetaData());
        }
        QueryResult error = null;
        while (navigator.hasNext()) {
            // Each row goes through executeStatement, so autocommit, abort and call-guard rules
            // apply per row.
            final QueryResult result = this.executeStatement(statement, navigator.getNext(), queryResult.queryTimeout);
            if (result.isUpdateCount()) {
                // Generated keys of every row are gathered into one result, in row order.
                if (statement.hasGeneratedKeys()) {
                    final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowNavigator keyNavigator = result.getChainedResult().getNavigator();
                    while (keyNavigator.hasNext()) {
                        final Object[] row = keyNavigator.getNext();
                        generatedKeys.getNavigator().add(row);
                    }
                }
                array[n++] = result.getUpdateCount();
            }
            else if (result.isSimpleValue()) {
                // A row that returned a single value, or mode 43, is counted as -2 instead of an
                // update count.
                array[n++] = -2;
            }
            else if (result.mode == 43) {
                array[n++] = -2;
            }
            else {
                // Any result other than the cases above and an error is a runtime error 201 that
                // ends the batch with an exception.
                if (result.mode != 2) {
                    throw ErrorFactory.runtimeError(201, "Session");
                }
                // Example: with 5 rows where the third fails, the array is cut to the 2 counts
                // already made, and the error is returned beside it; later rows are not run.
                array = com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.IntArrays.copyRange(array, 0, n);
                error = result;
                break;
            }
        }
        return QueryResult.newBatchResponse(array, generatedKeys, error);
    }

    /**
     * Runs each batch row's first value as a separate SQL text. The count array is filled exactly
     * as in executeCallBatch, and no generated keys are collected.
     */
    private QueryResult executeBatchNames(final QueryResult queryResult) {
        int n = 0;
        final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowNavigator navigator = queryResult.getBatchNavigator();
        int[] array = new int[navigator.getSize()];
        QueryResult error = null;
        while (navigator.hasNext()) {
            // The first column of every row must hold a String; another type throws
            // ClassCastException out of the loop.
            final String s = (String)navigator.getNext()[0];
            QueryResult result;
            try {
                result = this.executeStatement(this.parseStatement(s), com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.map.ValuePool.EMPTY_OBJECT_ARRAY, queryResult.queryTimeout);
            }
            catch (Throwable t) {
                // Compile and run failures alike become the row's error result, which then ends
                // the batch.
                result = QueryResult.newErrorResult(t);
            }
            if (result.isUpdateCount()) {
                array[n++] = result.getUpdateCount();
            }
            else if (result.isSimpleValue()) {
                array[n++] = -2;
            }
            else if (result.mode == 43) {
                array[n++] = -2;
            }
            else {
                if (result.mode != 2) {
                    throw ErrorFactory.runtimeError(201, "Session");
                }
                array = com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.IntArrays.copyRange(array, 0, n);
                error = result;
                break;
            }
        }
        return QueryResult.newBatchResponse(array, null, error);
    }

    /**
     * Applies a row change through an open prepared result, found by id with error 3601 when
     * missing. The session's reusable update statement is configured with that result's base
     * table, column map and the request's column types, then run with the row values.
     */
    private QueryResult executeBatchPrepared(final QueryResult queryResult) {
        final long resultId = queryResult.getResultId();
        final int actionType = queryResult.getActionType();
        final QueryResult result = this.statements.findResult(resultId);
        if (result == null) {
            return QueryResult.newErrorResult(ErrorFactory.error(3601));
        }
        final Object[] values = (Object[])queryResult.valueData;
        final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes[] columnTypes = queryResult.rowMetadata.types;
        final SqlStatement statement = ((PreparedHandle)result.getValueObject()).statement;
        final BaseTable table = statement.getBaseTable();
        final int[] columnMap = statement.getColumnMap();
        // state.updateStatement is shared by the session, so it is configured afresh for every
        // such request.
        this.state.updateStatement.configure(result, actionType, table, columnTypes, columnMap);
        return this.executeStatement(this.state.updateStatement, values, queryResult.queryTimeout);
    }

    /**
     * The statement must be a BulkLoadStatement; any other type throws ClassCastException, which
     * executeResult turns into an error result.
     */
    QueryResult dispatchRollback(final CachedStatement statement) throws SqlException {
        return ((BulkLoadStatement)statement).execute();
    }

    /**
     * Reloads a stale statement like mode 35, then hands the request to the bulk-load statement's
     * sendRows; failures become an error result without SQL text.
     */
    private QueryResult executeFetchNext(final QueryResult queryResult) {
        CachedStatement statement = queryResult.statement;
        if (statement == null || statement.compileTimestamp < this.database.schemaManager.schemaChangeTimestamp) {
            final long statementId = queryResult.getStatementId();
            statement = this.rowStore.getStatement(this, statementId);
            queryResult.setStatement(statement);
            if (statement == null) {
                return QueryResult.newErrorResult(ErrorFactory.error(1252));
            }
        }
        try {
            return ((BulkLoadStatement)statement).sendRows(queryResult);
        }
        catch (Throwable t) {
            return QueryResult.newErrorResultForSql(t, null);
        }
    }

    /**
     * Same reload and error handling as executeFetchNext, handing the request to collectErrors
     * instead.
     */
    private QueryResult executeFetchPrev(final QueryResult queryResult) {
        CachedStatement statement = queryResult.statement;
        if (statement == null || statement.compileTimestamp < this.database.schemaManager.schemaChangeTimestamp) {
            final long statementId = queryResult.getStatementId();
            statement = this.rowStore.getStatement(this, statementId);
            queryResult.setStatement(statement);
            if (statement == null) {
                return QueryResult.newErrorResult(ErrorFactory.error(1252));
            }
        }
        try {
            return ((BulkLoadStatement)statement).collectErrors(queryResult);
        }
        catch (Throwable t) {
            return QueryResult.newErrorResultForSql(t, null);
        }
    }

    /**
     * Cached per statement; the first call after the sequence changes computes the day start from
     * the shared clock reading.
     */
    @Override
    public synchronized com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampData getCurrentDate() {
        // Must come first, so that a value cached for an earlier statement is discarded.
        this.refreshClock();
        if (this.epochDate == null) {
            // seconds at the start of the current day in the session's offset
            final long seconds = (this.clockMillis / 1000L + this.getTimeZoneOffset()) / 86400L * 86400L;
            this.epochDate = new com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampData(seconds, 0, 0);
        }
        return this.epochDate;
    }

    /**
     * The true argument gives a time-of-day from the session calendar, carrying the client zone's
     * offset. The false argument gives a time whose seconds already include that offset and a zero
     * zone. Both use the client calendar's offset in seconds at the cached instant.
     */
    synchronized com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeData getLocalTime(final boolean b) {
        this.refreshClock();
        final int n = this.clientCalendar.getTimeZone().getOffset(this.clockMillis) / 1000;
        if (b) {
            if (this.utcTime == null) {
                // Example: at 01:00:00.250 in the session calendar, seconds of day are 3600 and
                // nanos are 250000000.
                final int n2 = (int)DateConverter.millisOfDay(this.getCalendar(), this.clockMillis) / 1000;
                final int n3 = (int)(this.clockMillis % 1000L) * 1000000;
                this.utcTime = new com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeData(n2, n3, n);
            }
            return this.utcTime;
        }
        if (this.localTime == null) {
            final long clockMillis = this.clockMillis;
            // Raw seconds since the epoch plus the offset; the narrowing to int is done before the
            // offset is added.
            final int n4 = (int)(clockMillis / 1000L);
            final int n5 = (int)(clockMillis % 1000L) * 1000000;
            this.localTime = new com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeData(n4 + n, n5, 0);
        }
        return this.localTime;
    }

    /**
     * The true argument keeps the offset of the session calendar's zone; the false argument gives
     * zone 0. Neither adds the offset into the seconds, and both use the statement's cached
     * instant.
     */
    synchronized com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampData getLocalDate(final boolean b) {
        this.refreshClock();
        final int n = this.getCalendar().getTimeZone().getOffset(this.clockMillis) / 1000;
        if (b) {
            if (this.localTimestampTz == null) {
                final int n2 = (int)(this.clockMillis % 1000L) * 1000000;
                this.localTimestampTz = new com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampData(this.clockMillis / 1000L, n2, n);
            }
            return this.localTimestampTz;
        }
        if (this.localTimestamp == null) {
            final int n3 = (int)(this.clockMillis % 1000L) * 1000000;
            this.localTimestamp = new com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampData(this.clockMillis / 1000L, n3, 0);
        }
        return this.localTimestamp;
    }

    /**
     * Reads the clock afresh on every call, unlike the cached getters. Example: with an offset of
     * 3600, the false argument adds 3600 to the seconds and reports zone 0; the true argument
     * keeps the seconds and reports zone 3600.
     */
    synchronized com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampData getNowDate(final boolean b) {
        final long currentTimeMillis = System.currentTimeMillis();
        long seconds = currentTimeMillis / 1000L;
        final int nanos = (int)(currentTimeMillis % 1000L) * 1000000;
        int zone = this.getCalendar().getTimeZone().getOffset(currentTimeMillis) / 1000;
        if (!b) {
            seconds += (long) zone;
            zone = 0;
        }
        return new com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampData(seconds, nanos, zone);
    }

    /**
     * Reads the clock once per statement sequence and drops every cached date and time value, so
     * repeated calls within one statement agree.
     */
    private void refreshClock() {
        if (this.clockSequence != this.statementSequence) {
            this.clockSequence = this.statementSequence;
            this.clockMillis = System.currentTimeMillis();
            this.epochDate = null;
            this.localTimestampTz = null;
            this.localTimestamp = null;
            this.utcTime = null;
            this.localTime = null;
        }
    }

    /**
     * Answers an attribute query in a single-row result. Slot 0 holds the attribute id and the
     * value goes into slot 1 for isolation, slot 2 for autocommit and read-only, and slot 3 for
     * the catalog name. Other ids return just the id.
     */
    private QueryResult getSessionInfo(final int i) {
        final QueryResult result = QueryResult.newSingleRowResult();
        final Object[] values = result.getSingleRowData();
        values[0] = i;
        switch (i) {
            case 0: {
                values[1] = com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.Integers.valueOf(this.currentIsolation);
                break;
            }
            case 1: {
                values[2] = this.state.autoCommit;
                break;
            }
            case 2: {
                // Reports the current transaction's read-only state, while getAttribute(2) reports
                // readOnlyDefault.
                values[2] = this.state.readOnly;
                break;
            }
            case 3: {
                values[3] = this.database.getCatalogRef().name;
                break;
            }
        }
        return result;
    }

    /**
     * Reads the attribute id from slot 0 and the new value from the same slots getSessionInfo
     * writes. Setter errors are returned as an error result, and unknown ids are ignored.
     */
    private QueryResult executeSessionCommand(final QueryResult queryResult) {
        final Object[] values = queryResult.getAttributeValues();
        final int intValue = (Integer)values[0];
        try {
            switch (intValue) {
                case 0: {
                    this.setIsolation((Integer)values[1]);
                    break;
                }
                case 1: {
                    this.setAutoCommit((Boolean)values[2]);
                    break;
                }
                case 2: {
                    this.setReadOnlyDefault((Boolean)values[2]);
                    break;
                }
                case 3: {
                    this.setCatalog((String)values[3]);
                    break;
                }
            }
        }
        catch (SqlException ex) {
            return QueryResult.newErrorResult((Throwable) ex);
        }
        return QueryResult.UPDATE_ZERO;
    }

    /**
     * Same id numbering as getSessionInfo; unknown ids give null.
     */
    @Override
    public synchronized Object getAttribute(final int n) {
        switch (n) {
            case 0: {
                return com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.Integers.valueOf(this.currentIsolation);
            }
            case 1: {
                return this.state.autoCommit;
            }
            case 2: {
                return this.readOnlyDefault;
            }
            case 3: {
                return this.database.getCatalogRef().name;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Same id numbering; an argument of the wrong type throws ClassCastException, and unknown ids
     * are ignored.
     */
    @Override
    public synchronized void setAttribute(final int n, final Object o) {
        switch (n) {
            case 0: {
                this.setIsolation((Integer)o);
                break;
            }
            case 1: {
                this.setAutoCommit((Boolean)o);
                break;
            }
            case 2: {
                this.setReadOnlyDefault((Boolean)o);
                break;
            }
            case 3: {
                this.setCatalog((String)o);
                break;
            }
        }
    }

    /**
     * A LOB id of 0 from the LOB manager means creation failed (error 3474). A new id is
     * registered with the statement registry, whose clearLobs runs at the end of each transaction.
     */
    @Override
    public com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.BlobId createBlob(final long n) {
        final long lobId = this.database.lobManager.createBlob(this, n);
        if (lobId == 0L) {
            throw ErrorFactory.error(3474);
        }
        this.statements.registerLob(lobId);
        return new com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.BlobId(lobId);
    }

    @Override
    public com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.ClobId createClob(final long n) {
        final long lobId = this.database.lobManager.createClob(this, n);
        if (lobId == 0L) {
            throw ErrorFactory.error(3474);
        }
        this.statements.registerLob(lobId);
        return new com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.ClobId(lobId);
    }

    /**
     * Passed to the statement registry unchanged.
     */
    public void processResult(final QueryResult s) {
        this.statements.processResult(s);
    }

    @Override
    public void receiveLob(final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.LobResult lobResult, final InputStream inputStream) {
        this.statements.receiveLob(lobResult, inputStream);
    }

    /**
     * Dispatches a LOB request by sub type to the matching LOB manager call: 1 and 2 read and
     * write bytes, 3 and 4 read and write chars, 9 truncates, 10 gives the length, 11 a part, and
     * 12 the state. The block length is narrowed to int for the read and write calls.
     */
    QueryResult executeLob(final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.LobResult lobResult) {
        final long lobId = lobResult.getLobId();
        switch (lobResult.getSubType()) {
            case 1: {
                return this.database.lobManager.getBytes(lobId, lobResult.getOffset(), (int)lobResult.getBlockLength());
            }
            case 2: {
                return this.database.lobManager.setBytes(lobId, lobResult.getOffset(), lobResult.getByteArray(), (int)lobResult.getBlockLength());
            }
            case 3: {
                return this.database.lobManager.getChars(lobId, lobResult.getOffset(), (int)lobResult.getBlockLength());
            }
            case 4: {
                return this.database.lobManager.setChars(lobId, lobResult.getOffset(), lobResult.getCharArray(), (int)lobResult.getBlockLength());
            }
            case 9: {
                return this.database.lobManager.truncate(lobId, lobResult.getOffset());
            }
            case 10: {
                return this.database.lobManager.getLength(lobId);
            }
            case 11: {
                return this.database.lobManager.getLobPart(lobId, lobResult.getOffset(), lobResult.getBlockLength());
            }
            case 12: {
                return this.database.lobManager.getLobState(lobId);
            }
            // Sub types 5 to 8 are rejected with error 1551; any other unknown type is runtime
            // error 201.
            case 5:
            case 6:
            case 7:
            case 8: {
                throw ErrorFactory.error(1551);
            }
            default: {
                throw ErrorFactory.runtimeError(201, "Session");
            }
        }
    }

    /**
     * A fixed URL prefix followed by the database path.
     */
    @Override
    public String getUrl() {
        return "jdbc:hsqldb:" + this.database.getPath();
    }

    boolean isSkipWriteCheck() {
        return this.skipWriteCheck;
    }

    boolean isSkipWriteCheckNested() {
        return this.skipWriteCheckNested;
    }

    public boolean isOptionFlag() {
        return this.optionFlag;
    }

    public void setOptionFlag(final boolean optionFlag) {
        this.optionFlag = optionFlag;
    }

    /**
     * The name is normalized before lookup; the resulting schema, possibly null, becomes the
     * default.
     */
    public void setSchema(final String name) {
        this.defaultSchema = this.database.schemaManager.findSchema(com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.Strings.normalizeIdentifier(name));
    }

    /**
     * The session has exactly one catalog; naming it again is accepted and any other name throws
     * 4840.
     */
    public void setCatalog(final String s) {
        if (this.database.getCatalogRef().name.equals(s)) {
            return;
        }
        throw ErrorFactory.error(4840);
    }

    /**
     * A null name means the default schema; otherwise the schema manager resolves it.
     */
    ColumnRef resolveSchema(final String s) {
        if (s == null) {
            return this.defaultSchema;
        }
        return this.database.schemaManager.findSchema(s);
    }

    public String resolveSchemaName(final String s) {
        if (s == null) {
            return this.defaultSchema.name;
        }
        return this.database.schemaManager.findSchemaName(s);
    }

    public void setDefaultSchema(final ColumnRef defaultSchema) {
        this.defaultSchema = defaultSchema;
    }

    public ColumnRef getDefaultSchema() {
        return this.defaultSchema;
    }

    public int getTempDirLimit() {
        return this.tempDirLimit;
    }

    /**
     * Takes effect only when the event log has a temp directory path; otherwise the previous limit
     * stays. Negative values are stored as 0.
     */
    public void setTempDirLimit(final int tempDirLimit) {
        if (this.database.eventLog.getTempDirectoryPath() != null) {
            int tempDirLimit2 = tempDirLimit;
            if (tempDirLimit < 0) {
                tempDirLimit2 = 0;
            }
            this.tempDirLimit = tempDirLimit2;
        }
    }

    public long getStmtCounter() {
        return this.stmtCounter;
    }

    public int getStmtCount() {
        return this.stmtCount;
    }

    /**
     * Keeps at most 10 warnings with the newest last. At 10 the oldest is dropped first, and an
     * equal warning already held is removed, so it moves to the end instead of appearing twice.
     */
    @Override
    public void addWarning(final Diagnostic warning) {
        if (this.warnings == null) {
            this.warnings = new ErrorList();
        }
        if (this.warnings.size() > 9) {
            this.warnings.removeFirst();
        }
        final int index = this.warnings.indexOf(warning);
        if (index >= 0) {
            this.warnings.remove(index);
        }
        this.warnings.add(warning);
    }

    /**
     * Returns the warnings oldest first and empties the list, so each warning is delivered once.
     */
    public SqlException[] drainWarnings() {
        if (this.warnings == null) {
            return SqlException.EMPTY_ARRAY;
        }
        final SqlException[] array = new SqlException[this.warnings.size()];
        this.warnings.toArray(array);
        this.warnings.clear();
        return array;
    }

    /**
     * The newest warning, or null when there are none.
     */
    public SqlException getLastWarning() {
        if (this.warnings == null || this.warnings.size() == 0) {
            return null;
        }
        return (SqlException)this.warnings.getLast();
    }

    public void clearWarnings() {
        if (this.warnings != null) {
            this.warnings.clear();
        }
    }

    /**
     * Returns the timeout field, which the constructor and setTimeout fill; getCurrentDate adds
     * this value to seconds since the epoch.
     */
    @Override
    public int getTimeZoneOffset() {
        return this.timeout;
    }

    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    /**
     * getCalendar fills rawOffset on first use, so it is called here even though its return value
     * is not needed.
     */
    @Override
    public int getRawOffset() {
        this.getCalendar();
        return this.rawOffset;
    }

    /**
     * Built lazily in the named zone, or the JVM default zone when none was given. The zone's raw
     * offset is stored in seconds at the same time, without daylight saving.
     */
    @Override
    public Calendar getCalendar() {
        if (this.calendar == null) {
            if (this.timeZoneId == null) {
                this.calendar = new GregorianCalendar();
            }
            else {
                final TimeZone timeZone = TimeZone.getTimeZone(this.timeZoneId);
                this.calendar = new GregorianCalendar(timeZone);
            }
            this.rawOffset = this.calendar.getTimeZone().getRawOffset() / 1000;
        }
        return this.calendar;
    }

    /**
     * Lazily built and reused; used by getMonthFormat.
     */
    @Override
    public Calendar getUtcCalendar() {
        if (this.utcCalendar == null) {
            this.utcCalendar = new GregorianCalendar(com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.Strings.UTC);
        }
        return this.utcCalendar;
    }

    /**
     * Gives English full month names, for example January. Formatting is done in UTC so that the
     * month does not shift with the session zone.
     */
    @Override
    public SimpleDateFormat getMonthFormat() {
        if (this.monthFormat == null) {
            this.monthFormat = new SimpleDateFormat("MMMM", Locale.ENGLISH);
            this.monthFormat.setCalendar(this.getUtcCalendar());
        }
        return this.monthFormat;
    }

    /**
     * Reseeded by getDoubleValue; getLastDouble continues the same sequence.
     */
    com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.SeededRandom randomSource = new com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.SeededRandom();
    long lastCallId = -1L;
    HsqlProperties properties;

    static {
        // Read once when the class loads; when the resource cannot be read, the build id is the
        // placeholder of four question marks.
        try {
            buildId = new com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ResourceProperties(com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc.BasePhoenixConnection.class, "cloud.properties").load().getProperty("buildid", "????");
        }
        catch (com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ResourceException ex) {
            buildId = "????";
        }
    }

    /**
     * Created on first use and then kept for the life of the session.
     */
    public com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes.TypeCache getTypeFactory() {
        if (this.typeCache == null) {
            this.typeCache = com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes.newTypeCache(this);
        }
        return this.typeCache;
    }

    /**
     * The same seed always gives the same first value; later getLastDouble calls continue from
     * that seed.
     */
    public double getDoubleValue(final long n) {
        this.randomSource.setSeed(n);
        return this.getLastDouble();
    }

    public double getLastDouble() {
        return this.randomSource.nextDouble();
    }

    /**
     * Lazily creates a catalog view distinct from the parser's own instance built in the
     * constructor.
     */
    @Override
    public SessionCatalog getSessionCatalog() {
        if (this.catalog == null) {
            this.catalog = new SessionCatalog(this.database);
        }
        return this.catalog;
    }

    /**
     * Built once per session with the database's type translation flag.
     */
    @Override
    public HsqlProperties getClientProperties() {
        if (this.properties == null) {
            this.properties = new HsqlProperties();
            this.properties.setBooleanProperty("jdbc.translate_tti_types", this.database.translateTtiTypes);
        }
        return this.properties;
    }

    /**
     * Writes every deferred log entry to the event log, then empties the map. It runs at the end
     * of each commit or rollback.
     */
    void releaseDeferredEvents() {
        final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.LinkedMap deferredEvents = this.statements.deferredEvents;
        if (deferredEvents == null || deferredEvents.isEmpty()) {
            return;
        }
        final ObjectIterator iterator = deferredEvents.values().iterator();
        for (int size = deferredEvents.size(), i = 0; i < size; ++i) {
            final PendingLogEntry entry = (PendingLogEntry)iterator.next();
            this.database.eventLog.writeDeferred(this, entry);
        }
        // Cleared after writing, so the same entries are not written again at the next transaction
        // end.
        this.statements.deferredEvents.clear();
    }

    /**
     * Names an isolation only when the current transaction differs from the session default.
     * Example: default 2 and current 8 give START TRANSACTION ISOLATION LEVEL SERIALIZABLE, while
     * equal levels give just START TRANSACTION.
     */
    String buildStartTransaction() {
        final StringBuilder sb = new StringBuilder();
        sb.append("START").append(' ').append("TRANSACTION");
        if (this.currentIsolation != this.isolationLevel) {
            sb.append(' ');
            appendIsolation(sb, this.currentIsolation);
        }
        return sb.toString();
    }

    /**
     * Always names the current isolation; with level 2 it yields SET TRANSACTION ISOLATION LEVEL
     * READ COMMITTED.
     */
    String buildSetTransaction() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SET").append(' ').append("TRANSACTION");
        sb.append(' ');
        appendIsolation(sb, this.currentIsolation);
        return sb.toString();
    }

    /**
     * Uses the session default, not the current level; with level 8 it yields SET SESSION
     * CHARACTERISTICS AS TRANSACTION ISOLATION LEVEL SERIALIZABLE.
     */
    String buildSetCharacteristics() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SET").append(' ').append("SESSION");
        sb.append(' ').append("CHARACTERISTICS").append(' ');
        sb.append("AS").append(' ').append("TRANSACTION").append(' ');
        appendIsolation(sb, this.isolationLevel);
        return sb.toString();
    }

    static void appendIsolation(final StringBuilder sb, final int n) {
        sb.append("ISOLATION").append(' ');
        sb.append("LEVEL").append(' ');
        sb.append(isolationName(n));
    }

    /**
     * Only 1 and 2 map to READ COMMITTED; every other value, 4 included, maps to SERIALIZABLE.
     */
    static String isolationName(final int n) {
        switch (n) {
            default: {
                return "SERIALIZABLE";
            }
            case 1:
            case 2: {
                final StringBuilder sb = new StringBuilder();
                sb.append("READ").append(' ');
                sb.append("COMMITTED");
                return sb.toString();
            }
        }
    }

    /**
     * Uses the quoted name, so the statement survives names with special characters.
     */
    String buildSetSchema() {
        return "SET SCHEMA " + this.defaultSchema.quotedName;
    }

    /**
     * Runs once per class: the given path, or s plus ".logging.properties" when empty, and then
     * the fixed file name in the working directory. The first file that exists configures the
     * LogManager. The flag is set even when no file was found or reading failed, so later calls
     * never retry.
     */
    public static synchronized void initLogging(final String loggingPath, final String s) {
        if (SqlSession.loggingInitialized) {
            return;
        }
        String string = loggingPath;
        if (string == null || string.length() == 0) {
            string = s + ".logging.properties";
        }
        File f = new File(string);
        boolean b = f.exists();
        if (!b) {
            f = new File("ddlogging.properties");
            b = f.exists();
        }
        if (b) {
            // Recorded before reading, so loggingPath names the chosen file even when loading it
            // then fails.
            SqlSession.loggingPath = f.getAbsolutePath();
            final LogManager logManager = LogManager.getLogManager();
            try {
                final FileInputStream fileInputStream = new FileInputStream(f);
                try {
                    logManager.readConfiguration(fileInputStream);
                }
                finally {
                    fileInputStream.close();
                }
            }
            catch (FileNotFoundException ex) {
                logInitFailure(f, ex);
            }
            catch (SecurityException ex2) {
                logInitFailure(f, ex2);
            }
            catch (IOException ex3) {
                logInitFailure(f, ex3);
            }
        }
        SqlSession.loggingInitialized = true;
    }

    /**
     * Failures are logged at CONFIG on a fixed logger name, not thrown, so a bad logging file
     * never stops a connection.
     */
    private static void logInitFailure(final File f, final Exception param) {
        final Logger logger = Logger.getLogger("datadirect.cloud.sql");
        logger.logp(Level.CONFIG, logger.getName(), "SfSession.logInitalizeException", "Failed to initialize logging from file: " + f.getAbsolutePath(), param);
    }

    /**
     * Returns just the last path element of the given path.
     */
    public static String getDisplayName(final String s) {
        return com.zalmeto.aperturedatastudio.jdbc.mongodb.util.FileUtil.toFile(s, null).getName();
    }

    /**
     * Builds a session from a connect request. It parses the properties, merges the SQL text into
     * the connection string, filters the options, and picks the URL type, time zone, adapter and
     * database path. It then opens the session and applies the client settings. Any failure
     * becomes an error result, and the outcome is logged at CONFIG with the start time.
     */
    public static QueryResult connect(final LogBuilder logBuilder, final ExceptionFactory exceptions, final QueryResult queryResult) {
        final long currentTimeMillis = System.currentTimeMillis();
        QueryResult result = null;
        try {
            final String sql = queryResult.getMainString();
            final String propertiesString = queryResult.getPropertiesString();
            final Properties properties = OptionTokenizer.parseProperties(propertiesString);
            final HsqlProperties hsqlProperties = new HsqlProperties(properties);
            // Every connection gets an id; a random UUID is used when none was supplied.
            if (com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.Strings.isNullOrEmpty(hsqlProperties.getProperty("__connectionid"))) {
                hsqlProperties.setProperty("__connectionid", UUID.randomUUID().toString());
            }
            final String property = hsqlProperties.getProperty("cloudconnectionstring");
            // The request's main string is appended as one more segment of the connection string
            // before the options are filtered.
            hsqlProperties.setProperty("cloudconnectionstring", property + ";" + sql);
            applyCloudOptions(hsqlProperties, exceptions);
            final String property2 = hsqlProperties.getProperty("cloudpersistenceinfo");
            DatabaseURLType databaseURLType;
            // A non-empty persistence info selects the S_JDBC URL type; otherwise the database is
            // file based.
            if (property2 != null && property2.length() > 0) {
                databaseURLType = DatabaseURLType.S_JDBC;
            }
            else {
                databaseURLType = DatabaseURLType.S_FILE;
            }
            String id = hsqlProperties.getProperty("cloudclienttimezone");
            // Without a client time zone, the JVM default zone is used; the offset below comes
            // from a calendar in that zone.
            if (id == null) {
                id = Calendar.getInstance().getTimeZone().getID();
            }
            final TimeZone timeZone = TimeZone.getTimeZone(id);
            final int zoneOffset = DateConverter.zoneOffsetSeconds(Calendar.getInstance(timeZone));
            final String property3 = hsqlProperties.getProperty("cloudapplyclienttimezone", "false");
            final String property4 = hsqlProperties.getProperty("cloudappworkarounds");
            final String property5 = properties.getProperty("cloudadapter");
            // The adapter name selects both the URL parser and the connection class; it parses a
            // URL built from the sub-protocol, the lower-cased adapter name and the filtered
            // connection string.
            final BaseURLParser urlParser = DriverNames.loadURLParser(property5);
            final BaseConnectionProperties connectionProperties = new BaseConnectionProperties();
            try {
                urlParser.parse(property5, "jdbc:" + BaseDataSource.getSubProtocolPrefix() + ":" + property5.toLowerCase() + ':' + hsqlProperties.getProperty("cloudconnectionstring"), connectionProperties);
            }
            catch (SQLException ex) {
                throw com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.Errors.wrap(ex);
            }
            final char[] databaseChars = connectionProperties.getDatabaseChars();
            // The database name comes from the parsed properties, is normalized, and is then
            // removed from them. An absent name is treated as empty.
            final String normalizedName = com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc.BasePhoenixConnection.normalizeDatabaseName((databaseChars == null) ? "" : new String(databaseChars));
            connectionProperties.remove("DATABASENAME");
            final String upperCase = normalizedName.toUpperCase();
            final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractPhoenixConnection adapter = (com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractPhoenixConnection)DriverNames.loadConnectionImpl(property5);
            adapter.connectionProperties = connectionProperties;
            final String defaultCatalog = adapter.getDefaultCatalog();
            // A default catalog of the adapter becomes the default schema. It is upper-cased when
            // the adapter's UppercaseIdentifiers config option is true.
            if (!StringUtil.isEmpty(defaultCatalog)) {
                final String configOptions = hsqlProperties.getProperty("cloudconfigoptions");
                if (MetaDatabase.factoryFor(hsqlProperties.getProperty("cloudadapter")).getConfigOptions(configOptions).getBoolean("UppercaseIdentifiers")) {
                    hsqlProperties.setProperty("clouddefaultschema", defaultCatalog.toUpperCase());
                }
                else {
                    hsqlProperties.setProperty("clouddefaultschema", defaultCatalog);
                }
            }
            String path;
            try {
                // SQLExceptions from the URL parser and from path resolution are wrapped into the
                // session's own exception type.
                path = com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc.BasePhoenixConnection.resolveDatabase(adapter.getDatabaseName(), adapter.normalizeName(upperCase), property5, connectionProperties, null);
            }
            catch (SQLException cause) {
                throw com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.Errors.wrap(cause);
            }
            // The create map setting is normalized and stored under its lower-case key. With the
            // value Session, the database path is replaced by a hash of the whole properties
            // string, so identical properties share a database.
            final String createMap = resolveCreateMap(hsqlProperties);
            hsqlProperties.setProperty("CreateMap".toLowerCase(), createMap);
            if ("Session".equalsIgnoreCase(createMap)) {
                path = hashSessionKey(propertiesString);
            }
            SqlSession sqlSession = null;
            try {
                sqlSession = DatabaseManager.newSession(databaseURLType, path, hsqlProperties, zoneOffset, false);
            }
            catch (SqlException ex) {
                // a relative database path that cannot be opened is retried under the per-user directory
                if (ex.getVendorCode() == -9273 && !com.zalmeto.aperturedatastudio.jdbc.mongodb.util.FileUtil.toFile(path, null).isAbsolute()) {
                    // Only a relative path can be moved under the per-user directory, and only
                    // when such a directory exists.
                    final File tempDirectory = getTempDirectory();
                    if (tempDirectory != null) {
                        final String fallbackPath = new File(tempDirectory, path).getPath();
                        try {
                            sqlSession = DatabaseManager.newSession(DatabaseURLType.S_FILE, fallbackPath, hsqlProperties, zoneOffset, false);
                        }
                        catch (Throwable t2) {
                            throw ex;
                        }
                        // A successful fallback adds warning 9274 naming the path used, which is
                        // returned with the acknowledgement.
                        sqlSession.addWarning(com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.Errors.newWarning(9274, new Object[] { fallbackPath }));
                    }
                }
                // Any other failure, or a relative path with no usable fallback, rethrows the
                // first error.
                if (sqlSession == null) {
                    throw ex;
                }
            }
            // id is never null at this point, so the client calendar is always set for connected
            // sessions.
            if (id != null) {
                sqlSession.clientCalendar = Calendar.getInstance(timeZone);
            }
            sqlSession.applyClientTimeZone = Boolean.valueOf(property3);
            if (property4 != null) {
                // A value that does not parse as an integer fails the whole connect.
                try {
                    sqlSession.appWorkarounds = Integer.parseInt(property4);
                }
                catch (NumberFormatException ex2) {
                    throw new SqlException(null, "App Workarounds is invalid", "HY000", 0);
                }
            }
            else {
                sqlSession.appWorkarounds = 0;
            }
            // Read-only defaults apply only when the request carries 1; the session mode and call
            // limit follow.
            sqlSession.setReadOnlyDefault(queryResult.sessionReadOnly == 1);
            sqlSession.setSessionMode(queryResult.getSessionMode());
            sqlSession.setStmtCallLimit(queryResult.getStmtCallLimit());
            final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractNativeAdapter adapterInfo = sqlSession.getAdapterMetadata();
            // The reported version is the build id followed by the native adapter version, joined
            // by a dot.
            final String string2 = SqlSession.buildId + "." + adapterInfo.getNativeAdapterVersion();
            final String rowIdColumnName = adapterInfo.getRowIdColumnName();
            final String databaseVersion = adapterInfo.getDatabaseVersion();
            result = QueryResult.newConnectionAcknowledge(sqlSession.getSessionId(), sqlSession.database.getUniqueName(), rowIdColumnName, databaseVersion, string2, sqlSession.isReadOnly());
            // Warnings gathered while opening, such as the fallback warning, are moved onto the
            // acknowledgement.
            result.warnings = sqlSession.drainWarnings();
        }
        catch (Throwable t3) {
            // Catches Throwable, so the caller always gets a result object, never an exception.
            result = QueryResult.newErrorResultForSql(t3, null);
        }
        finally {
            // Runs in finally and needs result to be set, which both the try and catch paths do.
            if (logBuilder.isLoggable(Level.CONFIG)) {
                try {
                    logBuilder.startLogMessage(!result.isError(), currentTimeMillis);
                    queryResult.appendLog(logBuilder, true);
                    result.appendLog(logBuilder, false);
                    logBuilder.log(Level.CONFIG, "Session.connect");
                }
                catch (Exception ex3) {
                    logBuilder.startLogMessage("error while logging");
                    logBuilder.log(Level.CONFIG, "Session.execute", ex3);
                }
            }
        }
        return result;
    }

    /** The identifier of the server process that serves the database file: its hashed path. */
    public static String sessionIdFor(final String databaseFile) {
        return hashSessionKey(databaseFile == null ? "" : databaseFile);
    }

    /** The kind of the statement running: SELECT, INSERT, UPDATE or DELETE; null for any other. */
    public String getOperationName() {
        final CachedStatement statement = this.state.currentStatement;
        if (statement instanceof QueryStatement) {
            return "SELECT";
        }
        if (statement instanceof BaseStatement) {
            final int kind = ((BaseStatement) statement).kind;
            // Any BaseStatement kind other than INSERT or DELETE is reported as UPDATE.
            return kind == BaseStatement.INSERT ? "INSERT" : kind == BaseStatement.DELETE ? "DELETE" : "UPDATE";
        }
        return null;
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as hex. When SHA-256 is unavailable, it falls
     * back to HASH followed by the eight-digit hex of String.hashCode, which is much weaker at
     * avoiding collisions.
     */
    public static String hashSessionKey(final String s) {
        try {
            return com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.Hex.toHex(CryptoProviders.SHA_256.createDigest().digest(s.getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException ex) {
            return String.format("HASH%08x", s.hashCode());
        }
    }

    /**
     * Tries the APPDATA directory and then user.home, and uses a fixed subdirectory beneath the
     * first one that exists, creating it when needed. A result that is not a directory leaves the
     * field null, so the next call searches again; a found directory is cached.
     */
    static synchronized File getTempDirectory() {
        if (SqlSession.tempDirectory == null) {
            File directory = null;
            final String appData = System.getenv("APPDATA");
            if (appData != null && appData.length() > 0) {
                directory = com.zalmeto.aperturedatastudio.jdbc.mongodb.util.FileUtil.toFile(appData, null);
                if (!directory.isDirectory()) {
                    directory = null;
                }
            }
            if (directory == null) {
                final String property = System.getProperty("user.home");
                if (property != null && property.length() > 0) {
                    directory = com.zalmeto.aperturedatastudio.jdbc.mongodb.util.FileUtil.toFile(property, null);
                    if (!directory.isDirectory()) {
                        directory = null;
                    }
                }
            }
            if (directory != null) {
                SqlSession.tempDirectory = new File(directory, "Progress/Connect DataDirect/1");
                if (!SqlSession.tempDirectory.exists()) {
                    try {
                        // mkdirs failures are ignored; the isDirectory check below decides whether
                        // the directory is usable.
                        SqlSession.tempDirectory.mkdirs();
                    }
                    catch (Exception ex) {}
                }
                if (!SqlSession.tempDirectory.isDirectory()) {
                    SqlSession.tempDirectory = null;
                }
            }
        }
        return SqlSession.tempDirectory;
    }

    /**
     * The cast holds because getCalendar only ever builds GregorianCalendar instances.
     */
    public GregorianCalendar getGregorian() {
        return (GregorianCalendar)this.getCalendar();
    }

    /**
     * Returns a buffer of at least n chars. It is shared and replaced without copying when too
     * small, so callers must not keep it or expect earlier contents.
     */
    public char[] getCharBuffer(final int n) {
        if (this.charBuffer.length < n) {
            this.charBuffer = new char[n];
        }
        return this.charBuffer;
    }

    public int getStmtCallLimit() {
        return this.stmtCallLimit;
    }

    /**
     * The result store may adjust the requested limit; the adjusted value is what executeResult
     * passes on.
     */
    public void setStmtCallLimit(final int stmtCallLimit) {
        this.stmtCallLimit = this.getResultStore().checkServiceStmtCallLimit(stmtCallLimit);
    }

    public int getSessionMode() {
        return this.stmtCallDepth;
    }

    /**
     * Stored as the call depth the result store receives before each statement.
     */
    public void setSessionMode(final int stmtCallDepth) {
        this.stmtCallDepth = stmtCallDepth;
    }

    public com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext getResultStore() {
        return this.resultStore;
    }

    /**
     * Prefers the adapter bound to the default schema; otherwise the first adapter in the store.
     */
    public com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter getCurrentResult() {
        com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter connection = this.resultStore.findBySchema(this.defaultSchema.name);
        if (connection == null) {
            connection = this.resultStore.get(0);
        }
        return connection;
    }

    public com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter apiFor(final TableMeta table) {
        return this.resultStore.findFor(table);
    }

    /**
     * Returns null when no adapter serves the schema; the passthrough paths check for that.
     */
    public com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter getResultFor(final String s) {
        return this.resultStore.findBySchema(s);
    }

    /**
     * Goes through getCurrentResult, so the metadata comes from the default schema's adapter or
     * the first one.
     */
    public com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractNativeAdapter getAdapterMetadata() {
        return this.getCurrentResult().getMetaMap().getNativeAdapter();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Reads the alias the parser's scanner last recorded.
     */
    public String getCurrentAlias() {
        return this.parser.scanner.currentAlias;
    }

    public LogBuilder getLogBuilder() {
        return this.logBuilder;
    }

    /**
     * Splits the connection string and config options into recognised
     * connection options and config options, following nested ConfigOptions values.
     */
    public static void applyCloudOptions(final HsqlProperties hsqlProperties, final ExceptionFactory exceptions) {
        final String connectionString = hsqlProperties.getProperty("cloudconnectionstring");
        final String configOptionsString = hsqlProperties.getProperty("cloudconfigoptions");
        final String property = hsqlProperties.getProperty("cloudadapter");
        // Index 0 holds the connection-property template and index 1 the config-option template;
        // the order decides which output an option goes to.
        final PropertyLoader[] array = { MetaDatabase.propertiesFor(property).getTemplate(), MetaDatabase.propertyConfigFor(property).getTemplate() };
        // A work list of option strings: the connection string, the config options, and then every
        // nested ConfigOptions value found on the way.
        final Deque<String> deque = new LinkedList<String>();
        deque.addLast(connectionString);
        if (!com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.Strings.isNullOrEmpty(configOptionsString)) {
            deque.addLast(configOptionsString);
        }
        final StringBuilder sb = new StringBuilder();
        final StringBuilder sb2 = new StringBuilder();
        for (String str = deque.poll(); str != null; str = deque.poll()) {
            final OptionTokenizer tokenizer = new OptionTokenizer(str, true);
            int n;
            // The tokenizer returns the length consumed, which advances i to the next option.
            for (int i = tokenizer.getStart(); i < tokenizer.getLength(); i += n) {
                try {
                    n = tokenizer.next(i);
                }
                catch (TokenizerException ex) {
                    // A malformed string stops parsing it and drops all pending nested strings,
                    // but options already copied are kept.
                    deque.clear();
                    break;
                }
                final String upperCase = tokenizer.getKey().toUpperCase();
                PropertyContext option = null;
                // A ConfigOptions key is parsed later instead of being copied; its enclosing
                // quotes or brackets are stripped first.
                if ("ConfigOptions".equalsIgnoreCase(upperCase)) {
                    deque.addLast(stripEnclosing(tokenizer.getValue()));
                }
                else {
                    // Keys unknown to both templates are dropped.
                    option = lookupOption(array, upperCase);
                }
                if (option != null) {
                    // An option known to the connection template goes to the connection string,
                    // even if the config template also knows it. Example:
                    // User=a;ConfigOptions=(X=1) copies User into the connection string, and X
                    // goes to the config options if only the config template knows it.
                    final StringBuilder sb3 = array[0].findOption(upperCase) != null ? sb : sb2;
                    if (sb3.length() > 0) {
                        sb3.append(';');
                    }
                    sb3.append(option.getName()).append('=');
                    final String value = tokenizer.getValue();
                    // The canonical option name is written, and values that are not plain are
                    // quoted, so the rebuilt strings parse back the same way.
                    if (com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.Strings.isSafeValue(value)) {
                        sb3.append(value);
                    }
                    else {
                        sb3.append(com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.Strings.quote(value));
                    }
                }
            }
        }
        hsqlProperties.setProperty("cloudconnectionstring", sb.toString());
        // No surviving config option removes the property entirely instead of leaving it empty.
        if (sb2.length() == 0) {
            hsqlProperties.removeProperty("cloudconfigoptions");
        }
        else {
            hsqlProperties.setProperty("cloudconfigoptions", sb2.toString());
        }
    }

    /**
     * Trims and removes one matching pair of double quotes, single quotes, parentheses or braces.
     * Example: " (A=1;B=2) " gives A=1;B=2, while "(A=1" is only trimmed.
     */
    private static String stripEnclosing(final String s) {
        String substring = s.trim();
        if (substring.length() >= 2) {
            final char char1 = substring.charAt(0);
            final char char2 = substring.charAt(substring.length() - 1);
            if ((char1 == '\"' && char2 == '\"') || (char1 == '\'' && char2 == '\'') || (char1 == '(' && char2 == ')') || (char1 == '{' && char2 == '}')) {
                substring = substring.substring(1, substring.length() - 1);
            }
        }
        return substring;
    }

    /**
     * Returns the first template's match, so earlier templates take priority; null when none knows
     * the name. A null name throws IllegalArgumentException.
     */
    public static PropertyContext lookupOption(final PropertyLoader[] array, final String s) {
        if (s == null) {
            throw new IllegalArgumentException("optionName cannot be null");
        }
        final PropertyLoader[] array2 = array;
        for (int length = array2.length, i = 0; i < length; ++i) {
            final PropertyContext option = array2[i].findOption(s);
            if (option != null) {
                return option;
            }
        }
        return null;
    }

    /**
     * Uses the connection-property template of the adapter named in the properties.
     */
    public static String resolveCreateMap(final HsqlProperties hsqlProperties) {
        return resolveCreateMap(hsqlProperties, MetaDatabase.propertiesFor(hsqlProperties.getProperty("cloudadapter")));
    }

    /**
     * A value starting with a digit is read as an index into ConnectionPropertyKeys.CREATE_MAP_VALUES. An index past
     * the end leaves the digits as they are. An empty value falls back to the template default,
     * which is stored as a Short index. Without options, an empty value is returned unchanged.
     */
    public static String resolveCreateMap(final HsqlProperties hsqlProperties, final AbstractPhoenixProperties options) {
        String createMap = PropertyUtils.getCreateMap(hsqlProperties.getProperties());
        if (!com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.Strings.isNullOrEmpty(createMap) && Character.isDigit(createMap.codePointAt(0))) {
            final int index = com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.Numbers.parseInt(createMap);
            // Example: "1" becomes CREATE_MAP_VALUES[1], while an index at or past the array
            // length leaves the digits unchanged.
            if (index < ConnectionPropertyKeys.CREATE_MAP_VALUES.length) {
                createMap = ConnectionPropertyKeys.CREATE_MAP_VALUES[index];
            }
        }
        if (com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.Strings.isNullOrEmpty(createMap) && options != null) {
            final Object defaultValue = options.getTemplate().findOption("CreateMap").getDefaultValue();
            // The default is stored as a Short index into the same value array.
            createMap = ConnectionPropertyKeys.CREATE_MAP_VALUES[((Short) defaultValue).shortValue()];
        }
        return createMap;
    }


    static {
        // Runs after the executor and build id are set up, following textual order; all of it
        // completes before any session is created.
        currentSession = new ThreadLocal<>();
    }

    /**
     * Makes the pool's threads: daemon threads in the security manager's group or the creating
     * thread's group, named with a fixed prefix and a shared counter.
     */
    public static class PxThreadFactory implements ThreadFactory {

        private static final AtomicInteger counter;
        private final ThreadGroup threadGroup;
        private final String threadPrefix;

        PxThreadFactory() {
            final SecurityManager securityManager = System.getSecurityManager();
            // The group is fixed when the factory is built, so threads made later stay in that
            // group.
            this.threadGroup = ((securityManager != null) ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup());
            this.threadPrefix = "px-";
        }

        @Override
        public Thread newThread(final Runnable target) {
            final Thread thread = new Thread(this.threadGroup, target, this.threadPrefix + nextId(), 0L);
            // Daemon threads never hold the JVM open, even while a fetch is still running.
            thread.setDaemon(true);
            // Resets the priority to the normal value of 5 when the group would make it differ.
            if (thread.getPriority() != 5) {
                thread.setPriority(5);
            }
            return thread;
        }

        /**
         * Starts at 1 and is shared by all factories and the shutdown hook name, so numbers are
         * never repeated.
         */
        public static int nextId() {
            return PxThreadFactory.counter.getAndIncrement();
        }

        static {
            counter = new AtomicInteger(1);
        }
    }

    /** Held while a query's rows table is filled, so that no other work of the session interleaves. */
    public final UpdateLock lock = new UpdateLock();
    /** While the session fills the rows of its own work tables, the write check is skipped. */
    public void setWriting(boolean writing) {
        // Sets only the nested skip flag; the outer skipWriteCheck is left unchanged.
        this.skipWriteCheckNested = writing;
    }

    /**
     * Wraps a ReentrantLock, so the thread holding it may begin again, and each beginUpdate needs
     * a matching endUpdate. endUpdate from a thread that does not hold the lock throws
     * IllegalMonitorStateException.
     */
    public static final class UpdateLock {
        private final java.util.concurrent.locks.ReentrantLock held = new java.util.concurrent.locks.ReentrantLock();

        public void beginUpdate() {
            held.lock();
        }

        public void endUpdate() {
            held.unlock();
        }
    }

    /**
     * Counts down the calls allowed for the current statement and aborts it
     * once they run out.
     */
    class TimeoutGuard
    {
        /**
         * Ensures the session registers with the database's timeout monitor only once.
         */
        boolean registered;
        /**
         * The statement sequence that owns the current budget. Volatile, like the fields below,
         * because tick may run on a monitor thread.
         */
        volatile long sequence;
        volatile int remainingCalls;
        volatile boolean aborted;

        /**
         * Clears any earlier abort, then arms the budget for the running statement. A budget of 0
         * leaves the guard inactive, and only the first arming registers with the monitor.
         */
        void start(final int remainingCalls) {
            this.aborted = false;
            if (remainingCalls == 0) {
                return;
            }
            this.remainingCalls = remainingCalls;
            this.sequence = SqlSession.this.statementSequence;
            if (!this.registered) {
                SqlSession.this.database.timeoutMonitor.register(SqlSession.this);
                this.registered = true;
            }
        }

        /**
         * Reads and resets the abort flag and disarms the budget, so one exhausted budget yields
         * exactly one 4872 error.
         */
        boolean takeAborted() {
            final boolean aborted = this.aborted;
            this.remainingCalls = 0;
            this.aborted = false;
            return aborted;
        }

        /**
         * Counts one call against the statement that armed the guard and returns true once the
         * guard is inactive or spent. Example: after start(3), the first two ticks return false
         * and the third sets aborted, releases commandLock and returns true.
         */
        public boolean tick() {
            if (this.remainingCalls == 0) {
                return true;
            }
            // A tick for a different statement sequence, or after an abort, disarms the guard
            // instead of counting.
            if (!this.aborted && this.sequence == SqlSession.this.statementSequence) {
                --this.remainingCalls;
                if (this.remainingCalls <= 0) {
                    this.remainingCalls = 0;
                    this.aborted = true;
                    // Releases a statement waiting in executeStatement, so it sees the abort at
                    // once.
                    SqlSession.this.commandLock.setCount(0);
                    return true;
                }
                return false;
            }
            else {
                // Resets to the inactive state; a later start re-arms it for the next statement.
                this.sequence = 0L;
                this.remainingCalls = 0;
                this.aborted = false;
                return true;
            }
        }
    }
}
