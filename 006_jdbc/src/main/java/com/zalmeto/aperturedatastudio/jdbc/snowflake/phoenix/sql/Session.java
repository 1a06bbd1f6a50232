/*
 * Holds the per-connection state of a SQL engine session: the current and initial user, isolation
 * and read-only defaults, autocommit, savepoints, the undo log, warnings and per-transaction clock
 * values. Client requests enter through execute, which hands some cursor-producing requests to an
 * AsyncContext on a shared daemon thread pool and sends the rest to executeInternal, where a
 * switch on the request mode picks a handler. Most handlers end in executePrepared, which waits on
 * the session lock, runs the statement natively, reports to the database's session listener and
 * commits or rolls back under autocommit. Commit and rollback share endTransaction, which clears
 * savepoints, undo entries, cursors and parameters. The static connect method normalizes the
 * connection properties, resolves the database location and opens a session through
 * DatabaseRegistry, retrying once under a per-user data directory.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseURLParser;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.ConnectionFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractConnection;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.IdGenerator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AdapterContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NativeMetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props.AbstractConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props.ConnectionPropertyNames;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.HexCodec;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.IntParser;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc.DriverHost;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.ArrayUtil;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.ExecutionListener;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.NoticeIterator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.PendingNotices;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.RowList;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.TextUtil;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.WaitSignal;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.WarningList;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.java.JavaCompat;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.map.MapKeys;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ArrayRowCollector;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ParameterBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.HsqlProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.PersistHandle;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.LobRequest;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rights.GrantSet;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rights.UserRights;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.IdentityValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SecondsAndNanos;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SequenceValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionDefinition;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionStringTokenizer;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.DefinitionTemplate;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyValues;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.TokenOffsetException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.DigestProvider;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.CharBuffers;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ConverterException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.InputSource;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.PathResolver;
import com.zalmeto.aperturedatastudio.jdbcx.snowflake.base.BaseDataSource;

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
 * Server-side session: transaction state, statement execution and connection setup.
 */
public class Session implements SessionInterface {

    /**
     * Set to true as the last step of disconnect; most public entry points test it first and then
     * do nothing or return a failed result.
     */
    private volatile boolean isClosed;

    /**
     * Set to null by disconnect, which is why commit and the logging in execute test it for null.
     */
    public Database database;

    /**
     * The user the session was opened with; resetSession restores currentUser to it, and commit
     * reads its admin flag.
     */
    private final GrantSet initialUser;
    /**
     * Supplies the user name, the default schema and the rights checks; set to null on disconnect.
     */
    private GrantSet currentUser;
    private UserRights sessionUser;

    /**
     * The read-only value that each transaction starts with; commit and endTransaction copy it
     * back into state.readOnly unless the transaction is chained.
     */
    public boolean              defaultReadOnly;
    /**
     * Both start at 2 but the constructor overwrites them with the database default; the setters
     * store level 1 as 2.
     */
    int defaultIsolation  = 2;
    int isolation         = 2;
    /**
     * Only the constructor can set this to true, when the database default isolation is 1, because
     * both isolation setters turn 1 into 2 before they compute it.
     */
    boolean autoReadOnly;
    /**
     * Undo log size when the current statement began, refreshed by beginStatement and at every
     * pass of the executePrepared loop.
     */
    int  rowCountMark;

    long lastTime;
    /**
     * Taken from the session listener's nextTxId for unprepared statements; refreshClock and
     * PendingWait compare against it, and savepoint records it.
     */
    long transactionCounter;
    long maxRowId;
    long startTime;

    boolean       compatible;

    boolean       noCommit;

    /**
     * While true, setIsolation and setReadOnly throw error 3701, and the two default setters store
     * the new default without applying it to the current transaction.
     */
    boolean       readOnlyMode;

    boolean       statementBusy;

    /**
     * Set when a lock wait is interrupted; executePrepared tests it before and after each wait and
     * execution, and answers with a rollback and error 4861.
     */
    volatile boolean interrupted;

    /**
     * When set after an execution, executePrepared clears it, waits on the lock again and runs the
     * statement once more.
     */
    volatile boolean retryPending;

    /**
     * Its size is the position a savepoint records, and commit treats a size of zero as nothing to
     * commit.
     */
    RowList undoLog;
    volatile boolean abortRequested;

    public ExecutionListener lockedRows;
    public ExecutionListener pendingRows;
    ExecutionListener holdRows;

    /**
     * executePrepared blocks on this before each execution; PendingWait.tryWake signals it when a
     * query timeout runs out.
     */
    public WaitSignal  lock = new WaitSignal();

    /**
     * The statement run last in this transaction, compared by identity in isRepeatOfLast and
     * cleared by endTransaction.
     */
    CachedStatement lastStatement;

    PendingWait waitState;
    /**
     * The time zone id used by getCalendar; null means the JVM default zone.
     */
    final String          timeZoneId;
    /**
     * Client offset in seconds given at open time; resetSession puts clientOffset back to it.
     */
    final int             initialOffset;
    int                   clientOffset;
    int                   rawOffset;
    /**
     * Passed to the result manager when finishResponse merges a mode-3 result.
     */
    boolean               writePending;

    /**
     * A one-shot row cap: executeSelectList uses it in place of the request's limit and then sets
     * it back to 0.
     */
    private int rowLimit;
    private final long sessionId;
    int         pendingId = -1;
    private boolean   ignoreCase;
    /**
     * Read from the SchemaView option of the first adapter at construction; 0 when there is none.
     */
    public byte                 schemaView;
    public Names.NameSpace currentSchema;
    /**
     * Cleared by resetSchema together with the reset of currentSchema to the user's default.
     */
    public Names.NameSpace pendingSchema;
    DatabaseUtil       parser;

    /**
     * When either flag is set, checkRunMode skips the writability check.
     */
    boolean      batchMode;
    boolean      batchActive;

    /**
     * Sets the flag that finishResponse passes along when it merges results.
     */
    public void setWritePending() {
        writePending = true;
    }

    boolean      flagged = false;

    /**
     * Holds autoCommit, readOnly, savepoint names and log, lastNumber, maxRows, depth and the
     * current statement; the transaction methods read and change it.
     */
    public SessionState        state;
    /**
     * Stored only by setTempLimit, and only when the persistence layer has a temp directory path.
     */
    int                 tempLimit;
    long                resultLimit;
    int                 sizeLimit;

    int             executeMode  = 1;

    public ResultManager         resultSetManager;
    public StatementCache        statementCache;

    public final Logger logger;

    /** Log builder that allows fast generation of log messages and async execution of logging. */
    public final AsyncLogger logBuilder;

    /**
     * Adjusted by storage in setStmtCallLimit; the statement modes push it to storage before
     * executing.
     */
    int             stmtCallLimit;

    /**
     * Passed to storage.setCallDepth before statement execution; connect sets it from the
     * request's fetch-size argument.
     */
    int             callFetchSize = 2;

    /**
     * Parsed as an integer from the application-workarounds property in connect; 0 when that
     * property is absent.
     */
    public int workarounds;

    int pendingCount;
    /**
     * Adapter stores for this session: index 0 is the fallback store and getByName finds one per
     * schema.
     */
    public final AdapterContext storage;
    /** An optional calendar representing the client's timezone */
    public Calendar clientCalendar;

    public boolean applyClientTimezone;
    /**
     * Scratch buffer grown by getCharBuffer and reused by later callers.
     */
    private char[] charBuffer = CharBuffers.EMPTY;
    /**
     * The name of the fallback driver logging config file.
     */
    public static final String LOGGING_FILE_NAME = "ddlogging.properties";

    /**
     * Guards initLogging so configuration is read at most once per class load.
     */
    private static boolean loggingInitialized;

    public static String loggingConfigPath;

    public static String buildVersion;

    /**
     * Cached by getDataDir once a usable directory has been found.
     */
    static File appDataDir;

    /**
     * Bound to the session that is running executeInternal on this thread and removed in its
     * finally blocks.
     */
    static final ThreadLocal<Session> currentSession = new ThreadLocal<Session>();

    /**
     * One pool shared by all sessions for background cursor loading.
     */
    static ExecutorService threadPool = createThreadPool();

    private AsyncContext cursorLoader;

    /**
     * With a core size of 0, no upper bound and a SynchronousQueue, each task either reuses an
     * idle thread or starts a new one, and threads idle for 60 seconds end. The abort policy
     * therefore only rejects work once the shutdown hook has shut the pool down.
     */
    private static ThreadPoolExecutor createThreadPool() {
        final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
                0,
                Integer.MAX_VALUE,
                60L,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new DaemonThreadFactory(),
                new ThreadPoolExecutor.AbortPolicy());

        Runtime runtime = Runtime.getRuntime();
        // Runs at JVM exit so that the pool stops accepting new tasks.
        Thread shutdownThread = new Thread() {
            @Override
            public void run() {
                threadPool.shutdown();
            }
        };
        // Numbered from the same counter as the pool threads, so no two threads share a name.
        shutdownThread.setName("px-shutdown-" + DaemonThreadFactory.nextThreadNumber());
        runtime.addShutdownHook(shutdownThread);
        return threadPool;
    }

    /**
     * Builds daemon threads so that idle pool threads never keep the JVM alive.
     */
    public static class DaemonThreadFactory implements ThreadFactory {
        private static final AtomicInteger threadCounter = new AtomicInteger(1);
        private final ThreadGroup group;
        private final String namePrefix;

        DaemonThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            // Under a security manager the threads join its thread group; otherwise they join the
            // creating thread's group.
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix="px-";
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r, namePrefix + nextThreadNumber(), 0);
            t.setDaemon(true);
            // Inherited priority is reset so that pool threads do not take a raised or lowered
            // priority from the creating thread.
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }

        /**
         * Process-wide counter starting at 1 and shared by thread names and the shutdown hook
         * name.
         */
        public static int nextThreadNumber() {
            return threadCounter.getAndIncrement();
        }
    }

    public static void execute(Runnable r) {
        threadPool.execute(r);
    }

    /**
     * Three per-session counters addressed by the STAT_SLOT constants.
     */
    private AtomicLong[] stats = {
        new AtomicLong(), new AtomicLong(), new AtomicLong()};
    public static final int STAT_SLOT_0 = 0;
    public static final int STAT_SLOT_1 = 1;
    public static final int STAT_SLOT_2 = 2;

    /** Add to a session counter; index -1 returns the number of counters. */
    public long addCounter(int index, long delta) {
        if (index == -1)
            return stats.length;
        else
            return stats[index].addAndGet(delta);
    }

    /**
     * Setup order matters: user and defaults first, then state, parser and adapter context, and
     * only then resetSchema, which reads currentUser. depth is the temp limit to apply, with a
     * negative value meaning the database call count.
     */
    Session(Database  database, GrantSet user,
            boolean autoCommit, boolean readOnly, long sessionId,
            String timeZoneId, int initialOffset, AdapterContext aContext, int depth) {

        logger = database.logger;
        logBuilder = new AsyncLogger(logger);
        this.sessionId = sessionId;
        this.database  = database;
        currentUser    = user;
        initialUser    = user;
        this.timeZoneId = timeZoneId;
        this.initialOffset = initialOffset;
        this.clientOffset = initialOffset;
        this.storage = aContext;
        undoLog  = new RowList(32, true);

        lockedRows   = new ExecutionListener();
        pendingRows = new ExecutionListener();
        holdRows    = new ExecutionListener();

        // Session defaults are copied from the database, so later changes on the database do not
        // reach an open session.
        defaultIsolation               = this.database.defaultIsolation;
        ignoreCase                     = this.database.optionQ;
        isolation                 = defaultIsolation;
        compatible               = this.database.isOptionW();

        defaultReadOnly   = readOnly;

        autoReadOnly      = isolation == 1;

        state             = new SessionState(this);
        // Stored as a boxed Boolean; the getters unbox it.
        state.autoCommit         = autoCommit ? Boolean.TRUE : Boolean.FALSE;
        state.readOnly           = defaultReadOnly;
        parser = new DatabaseUtil(this, new TypeHelper(this.database));

        if (depth < 0) {
            depth = this.database.getCallCount();
        }
        // Takes effect only when the persistence layer has a temp directory configured.
        setTempLimit(depth);

        Integer sv = null;
        if (aContext != null) {
            // Links the adapter context back to this session before any store is used.
            aContext.setOwnerSession(this);
            if (aContext.getCount() > 0 && aContext.getAt(0) instanceof AbstractPhoenixSession) {
                sv = ((AbstractPhoenixSession) aContext.getAt(0)).getOptions().getInteger("SchemaView");
            }
        }
        // byteValue keeps the low eight bits, so an option value of 300 becomes 44.
        this.schemaView = (sv == null)? (byte) 0 : sv.byteValue();

        resetSchema();

        resultSetManager = new ResultManager(this.database, this);
        statementCache = new StatementCache(this.database);
        waitState = new PendingWait();
    }

    /**
     * Returns the session bound to this thread by executeInternal, or null when none is bound.
     */
    public static Session current() {
        return currentSession.get();
    }

    void  resetSchema() {
        pendingSchema = null;
        currentSchema = currentUser.getDefaultSchema();
    }

    @Override
    public long getId() { return sessionId; }

    /**
     * Cancels and waits for a running cursor loader first, so its pool thread stops using the
     * session before disconnect frees resources.
     */
    @Override
    public void close() {
        if (cursorLoader != null && cursorLoader.executing)
            cursorLoader.cancelAndWait();
        disconnect();
    }

    /**
     * Closes this connection and releases all of its database resources.
     */
    public synchronized void disconnect() {

        if (isClosed) {
            return;
        }
        // The first store is fetched before cleanup, while storage is still fully set up.
        AbstractPhoenixAdapter store = storage.getAt(0);

        // Results, cached statements and registration are dropped before the rollback, and
        // database is nulled only afterwards because rollback still reads it.
        resultSetManager.clearPending();
        resultSetManager.txState.release();
        statementCache.reset();

        database.sessionManager.unregister(this);
        DatabaseRegistry.closeDatabase(database);
        rollback(false);
        // Failures while closing the store or recording the disconnect are swallowed so that the
        // rest of the cleanup always runs.
        try {
            if (store instanceof AbstractPhoenixSession) {
                ((AbstractPhoenixSession) store).closeInternal();
            }
            else
                store.close();
        }
        catch (SqlException se) {}
        try {
            database.persistenceLayer.record(this, "DISCONNECT");
        }
        catch (SqlException se) {}
        undoLog.clear();
        database  = null;
        currentUser    = null;

        state.savepointNames = null;
        state.lastNumber           = null;
        isClosed                 = true;
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public synchronized void setIsolationDefault(int level) {
        // read uncommitted is treated as read committed
        if (level == 1) {
            level = 2;
        }

        if (level == defaultIsolation) {
            return;
        }

        defaultIsolation = level;

        if (!isReadOnlyMode()) {
            isolation    = defaultIsolation;
            autoReadOnly = level == 1;
        }
    }

    /**
     * Throws 3701 in read-only mode; level 1 becomes 2, so setIsolation(1) leaves isolation at 2
     * and autoReadOnly false.
     */
    public void setIsolation(int level) {

        if (isReadOnlyMode()) {
            throw SqlErrors.create(3701);
        }

        if (level == 1) {
            level = 2;
        }

        if (isolation != level) {
            isolation    = level;
            autoReadOnly = isolation == 1;
        }
    }

    @Override
    public synchronized int getIsolation() {
        return isolation;
    }

    void  setLastValue(Number value) {
        state.lastNumber = value;
    }

    public Number getLastValue() {
        return state.lastNumber;
    }

    public Database getDatabase() {
        return database;
    }

    public String getUsername() {  return currentUser.getGrantee().getNameString(); }

    public GrantSet getCurrentUser() {
        return currentUser;
    }

    public UserRights getUser() {
        return currentUser;
    }

    public UserRights getSessionUser() {
        return sessionUser;
    }

    public void setCurrentUser(GrantSet user) {
        currentUser = user;
    }

    public void setSessionUser(UserRights user) {
        sessionUser = user;
    }

    int  getMaxRows() {
        return state.maxRows;
    }

    public int getRowLimit() {
        return rowLimit;
    }
    void setRowLimit(int limit) {
        rowLimit = limit;
    }

    void refreshRights() {

        currentUser.refreshRights();
    }

    /**
     * Throws 3706 when the transaction or the isolation level makes the session read-only.
     */
    void checkWritable() {

        if (!state.readOnly && !autoReadOnly) {
            return;
        }

        throw SqlErrors.create(3706);
    }

    void checkRunMode() {

        if (!batchMode && !batchActive) {
            checkWritable();
        }
    }

    public long getTransactionId() {
        return transactionCounter;
    }

    public void persistBefore(DataCatalog catalog, PersistHandle store, Row row, int[] changedColumns){
        if (interrupted) {}
        database.sessionListener.onPersist(this, catalog, store, row, changedColumns);
    }

    void  persistAfter(DataCatalog catalog, PersistHandle store, Row row, int[] changedColumns){
        database.sessionListener.onPersistAfter(this, catalog, store, row, changedColumns);
        if (interrupted) {}
    }

    @Override
    public synchronized void setAutoCommit(boolean autocommit) {
        if (isClosed)
            return;

        if (database.metaDatabase.isPurePassthrough()) {
            AbstractPhoenixAdapter store
                    = getStoreNamed(getSchemaObject().name);
            if (store != null) {
                new NativeCallStatement(null, null, store).setAutoCommit(autocommit);
                state.autoCommit = MapKeys.booleanOf(autocommit);
            }
        }
        else if (state.autoCommit.booleanValue() != autocommit) {
            commit(false);

            state.autoCommit = MapKeys.booleanOf(autocommit);
        }
    }

    /**
     * Marks the undo position for the statement and tells the listener about the statement and its
     * start.
     */
    public void beginStatement(CachedStatement cmd) {
        rowCountMark = undoLog.size();
        database.sessionListener.onStatement(this, cmd);
        database.sessionListener.onBegin(this);
    }

    /**
     * A mode-2 result records the transaction id and fires onCommit; any other mode stores the
     * update count for mode 1, or NULL_VALUE, in lastResults[2] and fires onResult.
     */
    public void finishResult(QueryResult rs) {
        resultSetManager.txState.begin();
        if (rs.mode == 2) {
            resultSetManager.txState.setTxId(transactionCounter);
            database.sessionListener.onCommit(this);
        } else {
            state.lastResults[2] = rs.mode == 1 ? Integer.valueOf(rs.getUpdateCount()) : MapKeys.NULL_VALUE;
            database.sessionListener.onResult(this);
        }
    }

    /**
     * True only for the same statement object as the last one, and then when isolation is 4 or 8
     * or the statement has no parameters.
     */
    public boolean isRepeatOfLast(CachedStatement stmt){
        if (lastStatement == stmt) {
            if (isolation == 4 || isolation == 8) {
                return true;
            }
            if (stmt.getParameterTypes().length == 0) {
                return true;
            }
        }
        return false;
    }

    public void finishBatch(){
        database.sessionListener.onEnd(this);
    }

    @Override
    public synchronized void prepareCommit() { }

    @Override
    public synchronized void checkTransaction() {
        if (isClosed) {
            throw SqlErrors.create(1303);
        }
        if (!database.sessionListener.canSavepoint(this)) {
            rollback(false);
            throw SqlErrors.create(4861);
        }
    }

    @Override
    public synchronized void commit(boolean chain) {
        if (isClosed) {
            return;
        }

        if (state.depth > 0) {
            return;
        }
        // nothing to commit: only restore the default transaction characteristics
        // (in pure passthrough nothing enters the undo log: there the native store has work to
        // commit unless it commits each statement itself)
        if (!readOnlyMode && undoLog.size() == 0 && (!database.metaDatabase.isPurePassthrough() || state.autoCommit)) {
            state.readOnly = defaultReadOnly;
            setIsolation(defaultIsolation);
            return;
        }
        if (!database.sessionListener.canCommit(this)) {
            rollback(chain);
            throw SqlErrors.create(4861);
        }

        if (database.metaDatabase.isPurePassthrough()) {
            AbstractPhoenixAdapter store
                    = getStoreNamed(getSchemaObject().name);
            if (store != null)
                new NativeCallStatement(null, null, store).commit();
        }

        endTransaction(true, chain);

        // After a commit, a non-admin initial user with tracing enabled starts the database's
        // connection task.
        if (database != null && !initialUser.isAdmin() && database.persistenceLayer.isTracing())
            database.connectionTask.start();
    }

    @Override
    public synchronized void rollback(boolean chain) {

        if (isClosed) {
            return;
        }

        if (state.depth > 0) {
            return;
        }
        if (database.metaDatabase.isPurePassthrough()) {
            AbstractPhoenixAdapter store
                    = getStoreNamed(getSchemaObject().name);
            if (store != null)
                new NativeCallStatement(null, null, store).rollback();
        }

        database.sessionListener.onRollback(this);

        endTransaction(false, chain);
    }

    /**
     * The shared end of commit and rollback. With chain set, the read-only and isolation settings
     * of the ending transaction carry over; otherwise the defaults come back. Persistence
     * listeners receive a COMMIT or ROLLBACK event only if at least one is registered.
     */
    private void endTransaction(boolean commit, boolean chain) {

        state.savepointNames.clear();
        state.savepointLog.clear();

        undoLog.clear();

        resultSetManager.txState.reset();

        resultSetManager.clearCursors();

        resultSetManager.clearParams();

        lastStatement = null;

        // Pending notices collected during the transaction are fired and cleared here.
        refreshMetaObjects();

        if (!chain) {
            state.readOnly = defaultReadOnly;
            setIsolation(defaultIsolation);
        }

        DaemonFlag lcType = commit ? DaemonFlag.COMMIT
                                            : DaemonFlag.ROLLBACK;
        if (database.persistenceLayer.listenerCount() > 0)
            database.persistenceLayer.fire(this, lcType, null, QueryResult.NO_RESULT, 1);
    }

    @Override
    public synchronized void resetSession() {
        if (isClosed)
            return;
        rollback(false);
        resultSetManager.clearPending();
        resultSetManager.txState.clearAll();
        resultSetManager.clearParams();
        statementCache.reset();
        state.lastNumber = MapKeys.NULL_VALUE;
        state.autoCommit = Boolean.TRUE;
        setTempLimit(database.getCallCount());
        currentUser    = initialUser;
        resetSchema();
        setInitialOffset(initialOffset);
        rowLimit = 0;
        ignoreCase = database.optionQ;
        setIsolation(defaultIsolation);
        compatible                     = database.isOptionW();
    }

    /**
     * Adds savepoint name to list of names.
     */
    @Override
    public synchronized void savepoint(String name){
        int pos;
        pos = state.savepointNames.indexOf(name);

        if (pos != -1) {
            state.savepointNames.remove(name);
            state.savepointLog.removeAt(pos);
        }
        state.savepointNames.put(name, ValueConverter.internInteger(undoLog.size()));
        state.savepointLog.add(transactionCounter);
    }

    /**
     * Rollback to named savepoint
     */
    @Override
    public synchronized void rollbackToSavepoint(String name){
        if (isClosed) {
            return;
        }
        int sp = state.savepointNames.indexOf(name);
        if (sp < 0) {
            throw SqlErrors.createWithArg(4821, name);
        }
        database.sessionListener.onSavepointRollback(this, sp);
    }

    /**
     * Rollback to the first savepoint
     */
    public synchronized void rollbackToSavepoint(){
        if (isClosed) {
            return;
        }
        database.sessionListener.onSavepointRollback(this, 0);
    }

    public synchronized void changeCounter(int tableId, long mod){
        if (isClosed) {
            return;
        }
        database.sessionListener.onCounter(this, tableId, mod);
    }

    /**
     * release savepoint by name
     */
    @Override
    public synchronized void releaseSavepoint(String name){
        int pos = state.savepointNames.indexOf(name);
        if (pos < 0) {
            throw SqlErrors.createWithArg(4821, name);
        }
        // pop all from the savepoint on
        while(state.savepointNames.size() > pos) {
            state.savepointNames.remove(state.savepointNames.size() - 1);
            state.savepointLog.removeLast();
        }
    }

    public boolean isReadOnlyMode() { return readOnlyMode; }

    /**
     * Sets nestedRejected, after which executePrepared refuses every statement while depth is
     * above 0.
     */
    public void enableFlag(){
        state.nestedRejected = Boolean.TRUE;
    }

    public void setIgnoreCase(boolean state) { ignoreCase = state; }

    public boolean isIgnoreCase() { return ignoreCase; }

    /**
     * Making the transaction writable on a read-only database throws 455; in read-only mode any
     * change throws 3701.
     */
    public void setReadOnly(boolean readonly){
        if (!readonly && database.isReadOnly()) {
            throw SqlErrors.create(455);
        }
        if (isReadOnlyMode()) {
            throw SqlErrors.create(3701);
        }
        state.readOnly = readonly ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    public synchronized void setReadOnlyDefault(boolean readonly) {

        if (!readonly && database.isReadOnly()) {
            throw SqlErrors.create(455);
        }

        defaultReadOnly = readonly;

        if (!isReadOnlyMode())
            state.readOnly = defaultReadOnly;
    }

    public boolean isReadOnly() { return  state.readOnly || autoReadOnly; }

    @Override
    public synchronized boolean isReadOnlyDefault() { return defaultReadOnly; }

    @Override
    public synchronized boolean isAutoCommit() {return state.autoCommit; }

    /**
     * 512 * 1024 = 524,288, a fixed block size for streams.
     */
    @Override
    public synchronized int getStreamBlockSize() { return 512 * 1024; }

    @Override
    public String getDatabaseUrl() { return database.getUrlKey(); }

    private final long            creationTime = System.currentTimeMillis();

    long elapsed;
    /**
     * cachedTxId and clockBase hold one clock reading per transaction id; refreshClock renews
     * them.
     */
    long cachedTxId;
    long clockBase;
    /**
     * Lazily built date and time values, cleared together by refreshClock when the transaction
     * changes.
     */
    private DateTimeValue cachedDate;
    private DateTimeValue cachedTimestampLocal;
    private DateTimeValue cachedTimestampUtc;
    private SecondsAndNanos cachedTimeLocal;
    private SecondsAndNanos cachedTimeUtc;
    /**
     * Created on the first warning; capped at ten entries by addWarning.
     */
    WarningList warnings;
    private Calendar calendar;
    private Calendar utcCalendar;

    ColumnType.Registry typeMap;
    TypeHelper typeHelper;

    SimpleDateFormat simpleDateFormat;
    SimpleDateFormat monthFormat;

    public boolean usesLocalRights(){
        return currentUser.usesLocalRights();
    }

    public long getCreatedAt(){
        return creationTime;
    }

    public int getCachedCount(){
        return undoLog.size();
    }

    public long getMaxRowId(){
        return maxRowId;
    }

    /**
     * Resets the shared parser with the text before parsing, so the parser must not be in use by
     * another parse.
     */
    public CachedStatement parse(String sql, int statementReturnType) {
        parser.reset(sql);
        return parser.parseAt(statementReturnType);
    }

    /** Compiles the definition of a routine, such as CREATE PROCEDURE name(...) ..., of the driver. */
    public CachedStatement compileRoutine(String definition) {
        return parseSingle(definition);
    }

    /** Adds a compiled routine of the object kind to the current schema. */
    public void addRoutine(CachedStatement routine, int kind, int flags) {
        database.identifiers.addRoutine(currentSchema, (NativeStatement) routine, kind);
    }

    /**
     * Parses an SQL String and returns a single CachedStatement without a row limit.
     */
    public CachedStatement parseSingle(String sql){
        parser.reset(sql);
        CachedStatement stmt = parser.parseAt(0);
        stmt.setMaxRows(Long.MAX_VALUE);
        return stmt;
    }

    @Override
    public QueryResult execute(QueryResult o) {
        long start = System.currentTimeMillis();
        QueryResult result = null;
        int queueCapacity = 0;
        if (cursorLoader != null && cursorLoader.executing) {
            if (o.mode == 13 && o.getRefId() == cursorLoader.sequence)
                result = cursorLoader.takeNextResult();
            else if (o.mode == 40 && o.getRefId() == cursorLoader.sequence)
                result = cursorLoader.cancelAndWait();
            else if (o.mode == 32)
                cursorLoader.cancelAndWait();
            else
                result = cursorLoader.collectResults();
        }
        if (result == null) {
            // Only mode 34 or 35 requests with cursorMode 1 and a positive fetch size are loaded on
            // a pool thread. The loader is created once and reused for later requests.
            if (o.cursorMode == 1
            && (o.mode == 35 || o.mode == 34)
            && o.getFetchSize() > 0) {// load the result on a separate thread
                // One loader per session, created lazily and reused for later cursors.
                if (cursorLoader == null)
                    cursorLoader = new AsyncContext(this);
                cursorLoader.attachResult(o);
                threadPool.execute(cursorLoader);
                // Blocks until the pool thread hands back the first result; the loader's queue
                // capacity is kept for the log entry.
                result = cursorLoader.takeResult();
                queueCapacity = cursorLoader.queueCapacity;
            } else {
                result = executeInternal(o);
            }
        }

        if (logger.isLoggable(Level.CONFIG)) {
            try {
                // A fresh builder per call, so that concurrent logging does not share the field
                // logBuilder.
                AsyncLogger logBuilder = new AsyncLogger(logger);
                logBuilder.startLogMessage(!result.isFailed(), start);
                if (database != null) {
                    logBuilder.addLogPair("databaseID", Integer.valueOf(database.databaseId)).addLogPair("sessionID", Long.valueOf(sessionId));
                    if (queueCapacity != 0)
                        logBuilder.addLogPair("queueCapacity", Integer.valueOf(queueCapacity));
                }
                o.logTo(logBuilder, true);
                result.logTo(logBuilder, false);
                logBuilder.log(Level.CONFIG, "Session.execute");
            } catch (Exception e) {
                logger.logp(Level.CONFIG, logger.getName(), "Session.execute", "error while logging", e);
            }
        }
        return result;
    }

    /**
     * Synchronized, so requests on one session run one at a time. A closed session answers with
     * error 1353 rather than throwing.
     */
    public synchronized QueryResult executeInternal(QueryResult request) {

        if (isClosed)
            return QueryResult.failed(SqlErrors.create(1353));

        // The thread binding is removed in both finally blocks, including the DDMETADATA shortcut.
        currentSession.set(this);
        // DDMETADATA text goes straight to the native store in pure passthrough, except for mode
        // 37; otherwise it is parsed into a metadata call and dispatched below.
        if (request.getSqlText() != null && request.getSqlText().startsWith("DDMETADATA")) {
            if (database.metaDatabase.isPurePassthrough() && request.mode != 37) {
                try {
                    return executeDdMetadata(request);
                }
                finally {
                    currentSession.remove();
                }
            }
            request.setParsedStatement(MetadataQueries.parseCall(request.getSqlText()));
        }
        QueryResult result;

        try {
            // The row cap and the busy flag are reset for each request so that settings from a
            // previous request do not remain.
            state.cursorLoader = request.asyncContext;
            state.maxRows = 0;

            statementBusy = false;

            JavaCompat.ensureLoaded();
            // Each case returns its own response, and only the default case falls through to the
            // failed result with error 201.
            switch (request.mode) {

                case 6:
                    return setOption(request);

                case 7:
                    return getOption(request.getOutputArray());

                case 8:
                    // Modes 8 and 9 mark the session busy and push the call limit and depth to
                    // storage before executing.
                    statementBusy = true;
                    storage.setCallLimit(stmtCallLimit);
                    storage.setCallDepth(callFetchSize);
                    return finishResponse(request, executeCached(request));

                case 9:
                    statementBusy = true;
                    storage.setCallLimit(stmtCallLimit);
                    storage.setCallDepth(callFetchSize);
                    return finishResponse(request, executeScroll(request));

                case 13:
                    return resultSetManager.fetchRows(request.getRefId(), request.getUpdateCount(), request.getFetchSize());

                case 18:
                    return executeLob((LobRequest) request);

                // The cached statement must be a BulkInsertStatement, which executeBulk casts to.
                case 22: {
                    CachedStatement cs = statementCache.acquire(this, request);

                    QueryResult rs = executeBulk(cs);

                    return QueryResult.ofStatement(cs, rs);
                }
                case 24:
                    return executeMetadataQuery(request);

                case 25:
                    return fetchBatchErrors(request);

                case 32:
                    close();
                    return QueryResult.NO_RESULT;

                // Op codes: 0 commit, 1 rollback, 2 rollback to the savepoint named by the SQL
                // text, 4 release it, 6 and 7 chained commit and rollback, 12 checkTransaction;
                // any other code does nothing.
                case 33: {
                    switch (request.getOpCode()) {
                        case 0:
                            commit(false);
                            break;
                        case 1:
                            rollback(false);
                            break;
                        case 2:
                            rollbackToSavepoint(request.getSqlText());
                            break;
                        case 4:
                            releaseSavepoint(request.getSqlText());
                            break;
                        case 6:
                            commit(true);
                            break;
                        case 7:
                            rollback(true);
                            break;
                        case 12:
                            checkTransaction();
                            break;
                        default:
                            break;
                    }

                    return QueryResult.NO_RESULT;
                }
                case 34:
                    storage.setCallLimit(stmtCallLimit);
                    storage.setCallDepth(callFetchSize);
                    return finishResponse(request, executeSelectList(request));

                // An update count of -1 means no row cap. A statement that is missing or older
                // than the schema version is looked up again by cursor id; an unknown id gives
                // error 1252.
                case 35: {
                    int maxRows = request.getUpdateCount();

                    if (maxRows == -1) {
                        state.maxRows = 0;
                    }
                    else {
                        state.maxRows = maxRows;
                    }
                    storage.setCallLimit(stmtCallLimit);
                    storage.setCallDepth(callFetchSize);

                    CachedStatement s = request.statement;
                    if (s == null || s.lastUsed < database.identifiers.schemaVersion) {
                        long cursorId = request.getCursorId();
                        s = statementCache.getById(this, cursorId);
                        request.setStatement(s);
                        if (s == null) {
                            return QueryResult.failed(SqlErrors.create(1252));
                        }
                    }
                    return finishResponse(request, executePrepared(s, (Object[]) request.params, request.queryTimeout));
                }
                case 36:
                    statementCache.release(request.getCursorId());
                    return QueryResult.NO_RESULT;

                // Command types 85 and 7 also register the prepared result with the result
                // manager.
                case 37: {
                    CachedStatement cs = statementCache.acquire(this, request);
                    QueryResult rs = QueryResult.ofPrepared(cs);
                    if (cs.getCommandType() == 85 || cs.getCommandType() == 7) {
                        resultSetManager.registerResult(request, rs);
                    }
                    return finishResponse(request, rs);
                }
                case 38:
                    // Only error code 10027 defines a savepoint named by the SQL text; any other
                    // code is ignored.
                    switch (request.getErrorCode()) {
                        case 10027:
                            savepoint(request.getSqlText());
                            break;
                        default:
                            break;
                    }
                    return QueryResult.NO_RESULT;

                case 40:
                    closeNavigator(request.getRefId());
                    return QueryResult.NO_RESULT;

                case 41:
                    return finishResponse(request, executeBatchCached(request));

                default:
                    result = QueryResult.failed(SqlErrors.createNamed(201, "Session"));
                    break;
            }
        }
        catch (Throwable t) {
            String msg = request.getSqlText();
            if (request.mode == 37 && database.getPersistenceConfig().getSystemMode() == 1)
                msg = null;
            return QueryResult.failedWith(t, msg);
        }
        finally {
            currentSession.remove();
        }
        return result;
    }

    /**
     * handle execute DDMETADATA for pure-passthrough
     */
    private QueryResult executeDdMetadata(QueryResult request) {
        AbstractPhoenixAdapter store
                = getStoreNamed(getSchemaObject().name);
        return new NativeCallStatement(null, request.getSqlText(), store).executeMetadataQuery();
    }

    /**
     * Merges sensitive results and attaches pending warnings to the response.
     */
    private QueryResult finishResponse(QueryResult request, QueryResult rs){
        if(rs.mode == 3){
            rs = resultSetManager.mergeResult(request, rs, writePending);
        }

        if (warnings != null && warnings.size() > 0) {
            if (rs.mode == 1) {
                rs = new QueryResult(1, rs.getUpdateCount());
            }
            rs.setWarnings(drainWarnings());
        }
        return rs;
    }

    @Override
    public ArrayRowCollector openNavigator(long cursorId, int resultType, int updateable) {
        return resultSetManager.openNavigator(cursorId, resultType, updateable);
    }

    @Override
    public synchronized void closeNavigator(long cursorId) {
        resultSetManager.closeNavigator(cursorId);
    }

    /**
     * A request limit of -1 means no cap. Otherwise a pending rowLimit wins once: with rowLimit 10
     * and a request limit of 100 the cap is 10, rowLimit goes back to 0, and the next request gets
     * 100.
     */
    public QueryResult executeSelectList(QueryResult request) {

        String sql = request.getSqlText();
        int maxRows = request.getUpdateCount();

        if (maxRows == -1) {
            state.maxRows = 0;
        }
        else if (rowLimit == 0) {
            state.maxRows = maxRows;
        }
        else {
            state.maxRows = rowLimit;
            rowLimit = 0;
        }

        List<CachedStatement> statements;
        try {
            // Parse errors are returned as a failed result rather than thrown.
            statements =  parser.parseAll(sql, request, this);
        }
        catch (Throwable t) {
           return QueryResult.failed(t);
        }

        // Text with several statements is never loaded asynchronously, and any statement of type
        // 2003 in it fails the whole request.
        if (statements.size() > 1) {
            state.cursorLoader = null;

            for (CachedStatement stmt : statements) {
                if (stmt.getStatementType() == 2003) {
                    return QueryResult.failed(PhoenixErrorFactory.createStringError("Compound SELECT"));
                }
            }
        }

        QueryResult last = null;
        QueryResult current = null;

        // compound statements: update counts are summed, otherwise the last result is returned
        for (CachedStatement stmt : statements) {
            // Each statement receives the request's row and timeout arguments before running
            // without parameters.
            stmt.applyArgs(request.getRowsArg(),request.getTimeoutArg());
            last = executePrepared(stmt, MapKeys.EMPTY_PARAMS, request.queryTimeout);
            // Stops at the first mode-2 result. Mode-1 counts are summed into current; a shared
            // UPDATE_ONE is copied first so the constant itself is never changed. Example: counts
            // 2, 3 and 4 give 9.
            if (last.mode == 2) {
                break;
            }
            if (last.mode == 1) {
                if (current == null) {
                    if (last == QueryResult.UPDATE_ONE) {
                        current = new QueryResult(1, 1);
                        continue;
                    }
                    current = last;
                    continue;
                }
                current.rowCount = last.rowCount + current.rowCount;
            }
        }

        // The summed result is returned only when the final statement was also an update;
        // otherwise the last result stands.
        if (current != null && last.mode == 1) {
            return current;
        }

        return last;
    }

    /**
     * Only SqlException from parsing becomes a failed result; any other throwable reaches the
     * caller.
     */
    public QueryResult executeSql(String sql){
        try {
            return executePrepared(parseSingle(sql), MapKeys.EMPTY_PARAMS, 0);
        }
        catch (SqlException se) {
            return QueryResult.failed((Throwable) se);
        }
    }

    /**
     * executes a single already prepared statement.
     */
    public QueryResult executePrepared(
        CachedStatement cmd,
        Object[] params,
        int queryTimeout) {

        if (interrupted) {
            rollback(false);
            return QueryResult.failed(SqlErrors.create(4861));
        }
        // In a nested call, a transactional statement, or any statement once nesting is rejected,
        // fails with 6000.
        if (state.depth > 0 && (state.nestedRejected || cmd.isTransactional())) {
            return QueryResult.failed(SqlErrors.create(6000));
        }
        // A transactional statement fails with 3706 in read-only mode; otherwise pending work is
        // committed first, and a failure of that commit is only logged as a warning.
        if (cmd.isTransactional()) {
            if (isReadOnly()) {
                return QueryResult.failed(SqlErrors.create(3706));
            }
            try {
                commit(false);
            }catch(SqlException se){
                database.persistenceLayer.warn("Exception at commit");
            }
        }
        state.currentStatement = cmd;

        // An unprepared statement gets a fresh transaction id and runs directly, without the lock,
        // retry or autocommit steps below.
        if (!cmd.isPrepared()) {
            transactionCounter = database.sessionListener.nextTxId();
            state.bindParams(params);
            // Statement events go to the persistence layer only when it has two or more listeners.
            if (database.persistenceLayer.listenerCount() >= 2)
                database.persistenceLayer.fireStatement(this, cmd, params, QueryResult.NO_RESULT, 2);
            QueryResult ret = cmd.executeNative(this);
            state.currentStatement = null;
            return ret;
        }

        QueryResult rs;
        for(;;){
            rowCountMark = undoLog.size();
            // The listener may replace the statement through state.currentStatement, so cmd is
            // read back; null means it was dropped and gives error 1252.
            database.sessionListener.onStatement(this, cmd);
            cmd = state.currentStatement;
            if (cmd == null){
                return QueryResult.failed(SqlErrors.create(1252));
            }

            if (interrupted) {
                rollback(false);
                state.currentStatement = null;
                return QueryResult.failed(SqlErrors.create(4861));
            }

            // A timeout of 0 means no limit; otherwise the reaper may abort the wait, which
            // consumeAborted reports below.
            waitState.beginWait(queryTimeout);
            try {
                lock.await();
            }
            catch (InterruptedException e) {
                interrupted = true;
            }

            // A timed-out wait gives error 4872, is recorded by finishResult and leaves the loop,
            // still passing through the autocommit step.
            if (waitState.consumeAborted()) {
                rs = QueryResult.failed(SqlErrors.create(4872));
                finishResult(rs);
                break;
            }
            if (interrupted) {
                rollback(false);
                state.currentStatement = null;
                return QueryResult.failed(SqlErrors.create(4861));
            }
            database.sessionListener.onBegin(this);
            state.bindParams(params);
            rs = cmd.executeNative(this);
            if (database.persistenceLayer.listenerCount() >= 2)
                database.persistenceLayer.fireStatement(this, cmd, params, rs, 2);
            // Remembered for isRepeatOfLast.
            lastStatement = state.currentStatement;
            finishResult(rs);

            if (interrupted) {
                rollback(false);
                state.currentStatement = null;
                // The interruption error keeps the error text of the result that had just been
                // produced.
                return QueryResult.failed(SqlErrors.createWithMessage(rs.getErrorText(), 4861, null));
            }

            if (!retryPending) {
                break;
            }
            retryPending = false;
            try {
                lock.await();
            }
            catch (InterruptedException e) {
                interrupted = true;
            }
        }
        // Only at the top level, and under autocommit or for transactional statements: a mode-2
        // result rolls back, anything else commits. A failure there gives error 4861 carrying the
        // cause.
        if (state.depth == 0 && (state.autoCommit || cmd.isTransactional())) {
            try {
                if (rs.mode == 2) {
                    rollback(false);
                } else {
                    commit(false);
                }
            }
            catch (Exception e) {
                state.currentStatement = null;
                return QueryResult.failed(SqlErrors.createFromCause(4861, e));
            }
        }
        state.currentStatement = null;

        return rs;
    }

    /**
     * Executes a prepared statement once for each parameter row of the request.
     */
    private QueryResult executeScroll(QueryResult request) {
        CachedStatement s = request.statement;
        if (s == null || s.lastUsed < database.identifiers.schemaVersion) {
            long cursorId = request.getCursorId();
            s = statementCache.getById(this, cursorId);
            if (s == null) {
                return QueryResult.failed(SqlErrors.create(1252));
            }
        }
        database.sessionListener.onBegin(this);

        int index = 0;
        ParameterBatch rows = request.getBatchRows();

        if (s.canExecuteBatch()) {
            state.currentStatement = s;
            try {
                return s.executeParameterBatch(this, rows);
            }
            finally {
                state.currentStatement = null;
            }
        }

        int[]       counts      = new int[rows.getSize()];
        QueryResult cursor        = null;
        if (s.hasResultMeta()) {
            cursor = QueryResult.ofRows(s.getResultMeta());
        }
        QueryResult error         = null;

        while (rows.hasNext()) {
            QueryResult rs = executePrepared(s, rows.nextParams(), request.queryTimeout);
            if (rs.isUpdate()) {
                if (s.hasResultMeta()) {
                    ParameterBatch rs2 = rs.getRowsBatch().getRows();

                    while (rs2.hasNext()) {
                        Object[] row = rs2.nextParams();

                        cursor.getRows().addRow(row);
                    }
                }
                counts[index++] = rs.getUpdateCount();
                continue;
            }
            if (rs.isBatchStatus()) {
                counts[index++] = -2;
                continue;
            }
            if (rs.mode == 43) {
                counts[index++] = -2;
                continue;
            }

            // Any result other than mode 2 at this point is unexpected and throws 201. A mode-2
            // error cuts counts to the rows already run: with five rows and the third failing,
            // counts has length 2.
            if (rs.mode != 2) {
                throw SqlErrors.createNamed(201, "Session");
            }
            counts = ArrayUtil.copyOf(counts, 0, index);
            error = rs;
            break;
        }

        return QueryResult.ofCounts(counts, cursor, error);
    }

    /**
     * Executes each SQL string of the request as a separate statement.
     */
    private QueryResult executeCached(QueryResult request){

        int index = 0;
        ParameterBatch sqls = request.getBatchRows();

        int[]       counts      = new int[sqls.getSize()];

        QueryResult error         = null;
        while (sqls.hasNext()) {
            String sql = (String)sqls.nextParams()[0];
            QueryResult rs;
            try {
                rs = executePrepared(parseSingle(sql), MapKeys.EMPTY_PARAMS, request.queryTimeout);
            }
            catch(Throwable t){
                rs = QueryResult.failed(t);
            }

            if (rs.isUpdate()) {
                counts[index++] = rs.getUpdateCount();
                continue;
            }
            if (rs.isBatchStatus()) {
                counts[index++] = -2;
                continue;
            }
            if (rs.mode == 43) {
                counts[index++] = -2;
                continue;
            }

            if (rs.mode != 2) {
                throw SqlErrors.createNamed(201, "Session");
            }
            counts = ArrayUtil.copyOf(counts, 0, index);
            error = rs;
            break;
        }

        return QueryResult.ofCounts(counts, null, error);
    }

    /**
     * Applies an update to the rows of an open result.
     */
    private QueryResult executeBatchCached(QueryResult request) {
        long masterId = request.getRefId();
        int mode = request.getOpCode();

        QueryResult resultResponse = resultSetManager.findResult(masterId);
        if (resultResponse == null) {
            return QueryResult.failed(SqlErrors.create(3601));
        }
        Object[] parameters = (Object[]) request.params;
        ColumnType[] typeInfo = request.metaData.columnTypes;

        SqlContext context = ((QueryNode) resultResponse.getNode()).sqlContext;

        DataCatalog catalog = context.getCatalog();
        int[] selectPositions = context.getIndexes();

        state.updateBatch.bind(resultResponse, mode, catalog, typeInfo, selectPositions);
        return executePrepared(state.updateBatch, parameters, request.queryTimeout);
    }

    QueryResult executeBulk(CachedStatement s) throws SqlException {
        return ((BulkInsertStatement) s).executeBulkInsert();
    }

    /**
     * Like mode 35, a missing or outdated statement is fetched again by cursor id; failures during
     * loading become failed results.
     */
    private QueryResult executeMetadataQuery(QueryResult request) {
        CachedStatement s = request.statement;
        if (s == null || s.lastUsed < database.identifiers.schemaVersion) {
            long refId = request.getCursorId();
            s = statementCache.getById(this, refId);
            request.setStatement(s);
            if (s == null) {
                return QueryResult.failed(SqlErrors.create(1252));
            }
        }

        try {
            return ((BulkInsertStatement) s).loadRows(request);
        } catch (Throwable t) {
            return QueryResult.failedWith(t, null);
        }
    }

    private QueryResult fetchBatchErrors(QueryResult request) {
        CachedStatement s = request.statement;
        if (s == null || s.lastUsed < database.identifiers.schemaVersion) {
            long refId = request.getCursorId();
            s = statementCache.getById(this, refId);
            request.setStatement(s);
            if (s == null) {
                return QueryResult.failed(SqlErrors.create(1252));
            }
        }

        try {
            return ((BulkInsertStatement) s).fetchBatchErrors(request);
        } catch (Throwable t) {
            return QueryResult.failedWith(t, null);
        }
    }

    @Override
    public synchronized DateTimeValue getCurrentDate() {

        refreshClock();

        if (cachedDate == null) {
            long now = (clockBase / 1000 + getClientOffset()) / 86400 * 86400;

            cachedDate = new DateTimeValue(now, 0, 0);
        }

        return cachedDate;
    }

    /**
     * The zone offset comes from clientCalendar, which must be set. The local value converts
     * through the session calendar and carries the offset; the UTC value adds the offset to the
     * raw seconds. Example: clockBase ending in 567 ms gives 567,000,000 nanoseconds.
     */
    synchronized SecondsAndNanos getTimeValue(boolean local) {

        refreshClock();
        int calendarOffset = clientCalendar.getTimeZone().getOffset(clockBase) / 1000;

        if (local) {
            if (cachedTimeLocal == null) {
                int sec = (int) (SqlFormat.epochMillisFor(getCalendar(), clockBase) / 1000);
                int nanos = ((int) (clockBase % 1000)) * 1000000;

                cachedTimeLocal = new SecondsAndNanos(sec, nanos, calendarOffset);
            }

            return cachedTimeLocal;
        } else {
            if (cachedTimeUtc == null) {
                int sec = (int) (clockBase / 1000);
                int nanos = ((int) (clockBase % 1000)) * 1000000;

                cachedTimeUtc = new SecondsAndNanos(sec + calendarOffset, nanos, 0);
            }

            return cachedTimeUtc;
        }
    }

    /**
     * Both values share the same epoch seconds and nanoseconds; the local one carries the calendar
     * offset and the UTC one an offset of 0.
     */
    synchronized DateTimeValue getTimestampValue(boolean local) {
        refreshClock();

        int clockOffset = getCalendar().getTimeZone().getOffset(clockBase) / 1000;

        if (local) {
            if (cachedTimestampLocal == null) {
                int nanos = ((int) (clockBase % 1000)) * 1000000;

                cachedTimestampLocal = new DateTimeValue(clockBase / 1000, nanos, clockOffset);
            }

            return cachedTimestampLocal;
        } else {
            if (cachedTimestampUtc == null) {
                int nanos = ((int) (clockBase % 1000)) * 1000000;

                cachedTimestampUtc = new DateTimeValue(clockBase / 1000, nanos, 0);
            }

            return cachedTimestampUtc;
        }
    }

    /**
     * The current timestamp, not cached per transaction.
     */
    synchronized DateTimeValue getCurrentTimestamp(boolean local) {
        long millis = System.currentTimeMillis();
        long now = millis / 1000;
        int nanos = ((int) (millis % 1000)) * 1000000;
        int clockOffset = getCalendar().getTimeZone().getOffset(millis) / 1000;
        if (!local) {
            now += clockOffset;
            clockOffset = 0;
        }
        return new DateTimeValue(now, nanos, clockOffset);
    }

    // the clock is read once per transaction
    private void refreshClock() {
        if (cachedTxId != transactionCounter) {
            cachedTxId = transactionCounter;
            clockBase = System.currentTimeMillis();
            cachedDate           = null;
            cachedTimestampLocal = null;
            cachedTimestampUtc   = null;
            cachedTimeLocal      = null;
            cachedTimeUtc        = null;
        }
    }

    /**
     * Slot 0 echoes the option id; isolation goes in slot 1, autocommit and read-only in slot 2,
     * the default namespace name in slot 3, using the same layout that setOption reads. Unknown
     * ids leave the other slots empty.
     */
    private QueryResult getOption(int optionId) {
        QueryResult rsItem = QueryResult.empty();
        Object[]   data   = rsItem.getOutput();

        data[0] = optionId;

        switch (optionId) {

            case 0:
                data[1] = ValueConverter.internInteger(isolation);
                break;

            case 1:
                data[2] = state.autoCommit;
                break;

            case 2:
                data[2] = state.readOnly;
                break;
            case 3:
                data[3] = database.getDefaultNameSpace().name;
                break;
            default:
                break;
        }
        return rsItem;
    }

    /**
     * Set session attributes.
     */
    private QueryResult setOption(QueryResult request) {

        Object[] data = request.getInput();

        int optionId = (Integer) data[0];

        try {
            switch (optionId) {

                case 0:
                    setIsolationDefault((Integer) data[1]);
                    break;
                case 1:
                    setAutoCommit((Boolean) data[2]);
                    break;
                case 2:
                    setReadOnlyDefault((Boolean) data[2]);
                    break;
                case 3:
                    setCatalog((String) data[3]);
                    break;
                default:
                    break;
            }
        }
        catch (SqlException e) {
            return QueryResult.failed((Throwable) e);
        }
        return QueryResult.NO_RESULT;
    }

    @Override
    public synchronized Object getAttribute(int property) {

        switch (property) {

            case 0:
                return ValueConverter.internInteger(isolation);
            case 1:
                return state.autoCommit;
            case 2:
                return defaultReadOnly;
            case 3:
                return database.getDefaultNameSpace().name;
            default:
                return null;
        }
    }

    @Override
    public synchronized void setAttribute(int property, Object value) {

        switch (property) {

            case 0:
                setIsolationDefault((Integer) value);
                break;
            case 1:
                setAutoCommit((Boolean) value);
                break;
            case 2:
                setReadOnlyDefault((Boolean) value);
                break;
            case 3:
                setCatalog((String) value);
                break;
            default:
                break;
        }
    }

    @Override
    public SequenceValue nextSequenceValue(long id){
        long nextValue = database.lobStore.nextSequenceId(this, id);
        if(nextValue == 0L){
            throw SqlErrors.create(3474);
        }
        resultSetManager.track(nextValue);
        return new SequenceValue(nextValue);
    }

    @Override
    public IdentityValue nextIdentityValue(long tableId){
        long nextValue = database.lobStore.nextIdentityId(this, tableId);
        if(nextValue == 0L){
            throw SqlErrors.create(3474);
        }
        resultSetManager.track(nextValue);
        return new IdentityValue(nextValue);
    }

    public void notifyResult(QueryResult qs){
        resultSetManager.storeResult(qs);
    }

    @Override
    public void writeLobStream(LobRequest request, InputStream stream){
        resultSetManager.writeLob(request, stream);
    }

    /** A request as the transports hand it on: a LOB operation (mode 18) or any other request. */
    public QueryResult executeLob(QueryResult request) {
        return execute(request);
    }

    /**
     * Executes operations from the Blob and Clob interfaces.
     */
    public QueryResult executeLob(LobRequest cmd) {
        long lobID = cmd.getId();
        switch (cmd.getKind()) {
            case 1:
                return database.lobStore.getBytes(lobID, cmd.getOffset(), (int)cmd.getLength());
            case 2:
                return database.lobStore.setBytes(lobID, cmd.getOffset(), cmd.getByteArray(), (int)cmd.getLength());
            case 3:
                return database.lobStore.getChars(lobID, cmd.getOffset(), (int)cmd.getLength());
            case 4:
                return database.lobStore.setChars(lobID, cmd.getOffset(), cmd.getReader(), (int)cmd.getLength());
            case 5:
            case 6:
            case 7:
            case 8:
                throw SqlErrors.create(1551);
            case 9:
                return database.lobStore.truncate(lobID, cmd.getOffset());
            case 10:
                return database.lobStore.getLength(lobID);
            case 11:
                return database.lobStore.setLength(lobID, cmd.getOffset(), cmd.getLength());
            case 12:
                return database.lobStore.deleteLob(lobID);
            default:
                throw SqlErrors.createNamed(201, "Session");
        }
    }

    @Override
    public String  getInternalConnectionURL(){
        return "jdbc:hsqldb:" + database.getUrlKey();
    }

    boolean          isBatchMode() {
        return batchMode;
    }

    boolean          isBatchActive() {
        return batchActive;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean b) {
        flagged = b;
    }

    /**
     * Quotes are stripped from the name before the lookup.
     */
    public void setSchema(String name){
        currentSchema = database.identifiers.getSchema(StringUtils.unquote(name));
    }

    /**
     * Only the database's default namespace name is accepted, and there the call does nothing; any
     * other name, null included, throws 4840.
     */
    public void setCatalog(String name){
        if (database.getDefaultNameSpace().name.equals(name)) {
            return;
        }
        throw SqlErrors.create(4840);
    }

    /**
     * Returns the schema for the passed name, if any; else returns the current schema.
     */
    Names.NameSpace resolveSchema(String name){
        return (name == null) ? currentSchema : database.identifiers.getSchema(name);
    }

    public String resolveSchemaName(String name){
        return (name == null) ? currentSchema.name : database.identifiers.getSchemaName(name);
    }

    public void setSchemaObject(Names.NameSpace schemaName) {
        currentSchema = schemaName;
    }
    public Names.NameSpace getSchemaObject() {
        return currentSchema;
    }

    public int getTempLimit() { return tempLimit; }
    /**
     * Negative limits become 0; without a temp directory the call changes nothing.
     */
    public void setTempLimit(int limit) {
        if (database.persistenceLayer.getTempDirectoryPath() != null) {
            if (limit < 0) {
                limit = 0;
            }
            tempLimit = limit;
        }
    }

    public long getResultLimit(){
        return resultLimit;
    }

    public int getSizeLimit() {
        return sizeLimit;
    }

    /** Keeps at most the ten latest distinct warnings. */
    @Override
    public void addWarning(PhoenixException phoenixException) {
        if (warnings == null) {
            warnings = new WarningList();
        }
        if (warnings.size() > 9) {
            warnings.removeFirst();
        }
        int index = warnings.indexOf(phoenixException);
        if (index >= 0)
            warnings.remove(index);
        warnings.add(phoenixException);
    }

    /**
     * Returns the warnings oldest first and empties the list; NO_WARNINGS when no warning was ever
     * added.
     */
    public SqlException[] drainWarnings() {
        if (warnings == null)
            return SqlException.NO_WARNINGS;
        SqlException[] w = new SqlException[warnings.size()];
        warnings.toArray(w);
        warnings.clear();
        return w;
    }

    public SqlException getLastWarning() {
        return warnings == null || warnings.size() == 0 ? null : (SqlException)warnings.getLast();
    }
    public void clearWarnings() {
        if (warnings != null)
            warnings.clear();
    }

    @Override
    public int getClientOffset() { return clientOffset; }
    public void setInitialOffset(int offset) { clientOffset = offset; }
    /**
     * getCalendar is called first because rawOffset is filled in only when the calendar is first
     * built.
     */
    @Override
    public int getRawOffset() { getCalendar();return rawOffset; }

    @Override
    public Calendar getCalendar() {
        if (calendar ==null) {
            if (timeZoneId == null) {
                calendar = new GregorianCalendar();
            } else {
                TimeZone tz = TimeZone.getTimeZone(timeZoneId);
                calendar = new GregorianCalendar(tz);
            }
            rawOffset = calendar.getTimeZone().getRawOffset()/1000;
        }
        return calendar;
    }

    @Override
    public Calendar getUtcCalendar() {
        if (utcCalendar == null) {
            utcCalendar = new GregorianCalendar(StringUtils.UTC);
        }
        return utcCalendar;
    }

    @Override
    public SimpleDateFormat getMonthFormat() {
        if (monthFormat == null) {
            monthFormat = new SimpleDateFormat("MMMM", Locale.ENGLISH);
            monthFormat.setCalendar(getUtcCalendar());
        }
        return monthFormat;
    }

    IdGenerator randomSource  = new IdGenerator();
    long        seed          = -1;
    HsqlProperties properties;

    static {
        try {
            // read the build id from cloud.properties on the classpath
            buildVersion = new InputSource(DriverHost.class, "cloud.properties").loadProperties().getProperty("buildid", "????");
        } catch (ConverterException ce) {
            buildVersion = "????";
        }
    }

    public ColumnType.Registry getTypeRegistry() {
        if (typeMap == null) {
            typeMap = ColumnType.createRegistry(this);
        }
        return typeMap;
    }

    /**
     * Reseeding before each draw means the same seed always gives the same value.
     */
    public double randomDouble(long seed) {
        randomSource.setSeed(seed);
        return nextDoubleValue();
    }

    public double nextDoubleValue() {
        return randomSource.nextDouble();
    }

    @Override
    public TypeHelper getTypeHelper() {
        if (typeHelper == null)
            typeHelper = new TypeHelper(database);
        return typeHelper;
    }

    /**
     * Built once per session, so a later change of the database option is not seen.
     */
    @Override
    public HsqlProperties getClientProperties(){
        if (properties == null) {
            properties = new HsqlProperties();
            properties.setProperty("jdbc.translate_tti_types", database.optionH);
        }
        return properties;
    }

    /**
     * Fires the pending notices collected by the result manager and clears them.
     */
    void refreshMetaObjects() {
        PendingNotices noticesFromSP = resultSetManager.notices;
        if (noticesFromSP != null && !noticesFromSP.isEmpty()) {
            NoticeIterator i = noticesFromSP.entries().iterator();
            int size = noticesFromSP.size();
            for (int j = 0; j < size; j++) {
                Notice notice = (Notice) i.next();
                database.persistenceLayer.fireNotice(this, notice);
            }
            resultSetManager.notices.clear();
        }
    }

    /**
     * The isolation level is written only when it differs from the default; with isolation 8 and
     * default 2 the text is "START TRANSACTION ISOLATION LEVEL SERIALIZABLE".
     */
    String startTransactionSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("START").append(' ').append("TRANSACTION");
        if (isolation != defaultIsolation) {
            sb.append(' ');
            appendIsolation(sb, isolation);
        }
        return sb.toString();
    }

    String setTransactionSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("SET").append(' ').append("TRANSACTION");
        sb.append(' ');
        appendIsolation(sb, isolation);
        return sb.toString();
    }

    /**
     * With a default of 2 this gives "SET SESSION CHARACTERISTICS AS TRANSACTION ISOLATION LEVEL
     * READ COMMITTED".
     */
    String setCharacteristicsSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("SET").append(' ').append("SESSION");
        sb.append(' ').append("CHARACTERISTICS").append(' ');
        sb.append("AS").append(' ').append("TRANSACTION").append(' ');
        appendIsolation(sb, defaultIsolation);
        return sb.toString();
    }

    static void appendIsolation(StringBuilder sb, int isolation) {
        sb.append("ISOLATION").append(' ');
        sb.append("LEVEL").append(' ');
        sb.append(isolationName(isolation));
    }

    /**
     * Levels 1 and 2 are named READ COMMITTED and every other level SERIALIZABLE.
     */
    static String isolationName(int isolation) {
        switch (isolation)
        {
            case 1:
            case 2:
            {
                StringBuilder sb = new StringBuilder();
                sb.append("READ").append(' ');
                sb.append("COMMITTED");
                return sb.toString();
            }
            default:
                return "SERIALIZABLE";
        }
    }

    String setSchemaSql() {
        return "SET SCHEMA " + currentSchema.statementName;
    }

    /**
     * Initializes the logger from the first file found of:
     *   - the config file passed in, or "<propertiesFilePrefix>.logging.properties" if none is passed
     *   - "ddlogging.properties"
     *
     * This is done only once.
     *
     * @param configFilePath Path to logger config file
     * @param propertiesFilePrefix property file prefix
     */
    public static synchronized void initLogging(String configFilePath, String propertiesFilePrefix)
    {
        if (!loggingInitialized)
        {
            // Example: a null path with prefix "abc" looks for "abc.logging.properties", relative
            // to the working directory.
            if (configFilePath == null || configFilePath.length() == 0)
                configFilePath = propertiesFilePrefix + ".logging.properties";

            File f = new File(configFilePath);
            boolean ready = f.exists();

            if (!ready)
            {
                f = new File(LOGGING_FILE_NAME);
                ready = f.exists();
            }

            if (ready)
            {
                loggingConfigPath = f.getAbsolutePath();
                final LogManager logManager = LogManager.getLogManager();

                try {
                    final FileInputStream propsStream = new FileInputStream(f);
                    try {
                        logManager.readConfiguration(propsStream);
                    }
                    finally {
                        // Closed in finally so that the stream is released even when
                        // readConfiguration fails.
                        propsStream.close();
                    }
                }
                catch (FileNotFoundException e) {
                    logInitError(f, e);
                }
                catch (SecurityException e) {
                    logInitError(f, e);
                }
                catch (IOException e) {
                    logInitError(f, e);
                }
            }

            loggingInitialized = true;
        }
    }

    private static void logInitError(File f, Exception e) {
        Logger lg = Logger.getLogger("datadirect.cloud.sql");
        lg.logp(Level.CONFIG, lg.getName(), "SfSession.logInitalizeException", "Failed to initialize logging from file: " + f.getAbsolutePath(), e);
    }

    /**
     * Keeps only the last path element, so "dir/x.db" gives "x.db".
     */
    public static String normalizeName(String name) {
        return PathResolver.resolveFile(name, null).getName();
    }

    /**
     * Opens a session for a connect request and returns the connect response.
     */
    public static QueryResult connect(AsyncLogger logBuilder, PhoenixErrorFactory errMap, QueryResult o) {

        long start = System.currentTimeMillis();
        QueryResult response = null;

        try {

            String database = o.getSqlText();
            String props = o.getConnectionString();
            Properties cProps = ConnectionStringTokenizer.parseProperties(props);

            HsqlProperties phxProps = new HsqlProperties(cProps);

            // Each connection gets a random UUID as its id unless one is given.
            if (StringUtils.isNullOrEmpty(phxProps.getProperty("__connectionid")))
                phxProps.setProperty("__connectionid", UUID.randomUUID().toString());

            String connectionString = phxProps.getProperty("cloudconnectionstring");
            // The request's SQL text is appended to the connection string before normalization.
            phxProps.setProperty("cloudconnectionstring", connectionString + ";" + database);

            applyCloudProps(phxProps, errMap);

            String pathOrProperties = phxProps.getProperty("cloudpersistenceinfo");

            DatabaseURLType dt;

            // Non-empty persistence info selects the S_JDBC kind of database; otherwise a file
            // database is used.
            if (pathOrProperties != null && pathOrProperties.length() > 0) {
                dt = DatabaseURLType.S_JDBC;
            } else {
                dt = DatabaseURLType.S_FILE;
            }

            String localeString = phxProps.getProperty("cloudclienttimezone");

            // Without a client time zone property the JVM default zone is used, so localeString is
            // never null after this.
            if (localeString == null) {
                localeString = Calendar.getInstance().getTimeZone().getID();
            }
            TimeZone timeZone = TimeZone.getTimeZone(localeString);
            int clientOffsetSecs = SqlFormat.offsetSeconds(Calendar.getInstance(timeZone));

            String applyClientTimezone = phxProps.getProperty("cloudapplyclienttimezone", "false");
            String appWorkarounds = phxProps.getProperty("cloudappworkarounds");

            String adapter = cProps.getProperty("cloudadapter");

            final BaseURLParser baseURLParser = ConnectionFactory.createParser(adapter);
            BaseConnectionProperties baseProps = new BaseConnectionProperties();
            try {
                // The URL takes the form "jdbc:" + sub-protocol prefix + ":" + lower-case adapter
                // + ":" + the normalized connection string; SQLException is converted to the
                // driver's exception.
                baseURLParser.parseInto(adapter,
                        "jdbc:" + BaseDataSource.getSubProtocolPrefix() + ":" + adapter.toLowerCase() + ':'
                        + phxProps.getProperty("cloudconnectionstring"), baseProps);
            }
            catch (SQLException e) {
                throw ExceptionFactory.fromSqlException(e);
            }
            char[] tempPwd = baseProps.getPasswordChars();
            // An absent password becomes empty; quotes are stripped and the upper-cased form goes
            // to transformDatabaseName.
            String password = AbstractConnection.stripQuotes(tempPwd == null? "" : new String(tempPwd));
            baseProps.get("DATABASENAME");
            String upperPassword = password.toUpperCase();
            AbstractConnection conn = (AbstractConnection) ConnectionFactory.createConnection(adapter);
            conn.connectionProps = baseProps;
            String defaultSchema = conn.getDefaultSchema();
            // The default schema is stored upper-cased when the adapter's UppercaseIdentifiers
            // config option is set.
            if (!TextUtil.isEmpty(defaultSchema)) {
                String configOptions = phxProps.getProperty("cloudconfigoptions");
                if (MetaDatabase.findFactory(phxProps.getProperty("cloudadapter"))
                        .getConfigOptions(configOptions).isOptionSet("UppercaseIdentifiers"))
                    phxProps.setProperty("clouddefaultschema", defaultSchema.toUpperCase());
                else
                    phxProps.setProperty("clouddefaultschema", defaultSchema);
            }
            String connectionInfo;
            try {
                connectionInfo = AbstractConnection.resolveConnection(conn.getDatabaseName(), conn.transformDatabaseName(upperPassword), adapter, baseProps, null);
            } catch (SQLException sqle) {
                throw ExceptionFactory.fromSqlException(sqle);
            }
            // The resolved value is stored under the lower-cased key; "Session", in any case,
            // replaces the database location with a hash of the raw connection string, so each
            // distinct string gets its own database.
            String createMap = resolveCreateMap(phxProps);
            phxProps.setProperty("CreateMap".toLowerCase(), createMap);
            if ("Session".equalsIgnoreCase(createMap))
                connectionInfo = hashConnectionString(props);
            Session session = null;

            try {
                session = DatabaseRegistry.openSession(dt, connectionInfo, phxProps, clientOffsetSecs, false);
            } catch (SqlException ex) {
                // Error -9273 on a relative path causes one retry under the data directory. A
                // failed retry rethrows the original error; a successful one adds warning 9274
                // with the full path.
                if (ex.getErrorCode() == -9273 && !PathResolver.resolveFile(connectionInfo, null).isAbsolute()) {
                    // The file was not found and the path is relative: look for it in the data directory
                    File appDataDir = getDataDir();
                    if (appDataDir != null) {
                        String fqDbName = new File(appDataDir, connectionInfo).getPath();
                        try {
                            session = DatabaseRegistry.openSession(
                            		DatabaseURLType.S_FILE, fqDbName, phxProps, clientOffsetSecs, false);
                        }
                        catch (Throwable ignore) {
                            throw ex;
                        }
                        session.addWarning(ExceptionFactory.createFromCode(9274, new Object[] {fqDbName}));
                    }
                }

                if (session == null)
                	throw ex;
            }

            if (localeString != null) {
            	session.clientCalendar = Calendar.getInstance(timeZone);
            }

            // Boolean.valueOf yields true only for "true" in any case; the default is "false".
            session.applyClientTimezone = Boolean.valueOf(applyClientTimezone);

            if (appWorkarounds != null) {
                try {
                    // A non-numeric value fails the connect with SQL state HY000.
                    session.workarounds = Integer.parseInt(appWorkarounds);
                }
                catch (NumberFormatException nfe) {
                    throw new SqlException(null, "App Workarounds is invalid", "HY000", 0);
                }
            }
            else {
                session.workarounds = 0;
            }

            // Read-only flag 1 makes the session read-only by default.
            session.setReadOnlyDefault(o.readOnlyFlag == 1);

            session.setFetchSize(o.getFetchSizeArg());
            session.setStmtCallLimit(o.getCallLimit());

            final NativeMetaDatabase nativeMd = session.getNativeMetadata();
            // Example: build id 7 and adapter version 3.2 give "7.3.2".
            String fullDriverVersion = buildVersion+"."+nativeMd.getNativeAdapterVersion();
            String rowIdColumnName = nativeMd.getRowIdColumnName();
            String databaseProductVersion = nativeMd.getDatabaseVersion();
            response = QueryResult.ofConnect(session.getId(), session.database.getDatabaseId(), rowIdColumnName, databaseProductVersion, fullDriverVersion, session.isReadOnly());

            // Warnings raised during opening, such as the relocation warning, travel back with the
            // connect response.
            response.warnings = session.drainWarnings();

        }
        catch (Throwable t) {
            response = QueryResult.failedWith(t, null);
        } finally {

           if (logBuilder.isLoggable(Level.CONFIG)) {
                try {
                    logBuilder.startLogMessage(!response.isFailed(), start);
                    o.logTo(logBuilder, true);
                    response.logTo(logBuilder, false);
                    logBuilder.log(Level.CONFIG, "Session.connect");
                } catch (Exception e) {
                    logBuilder.startLogMessage("error while logging");
                    logBuilder.log(Level.CONFIG, "Session.execute", e);
                }
            }
        }
        return response;
    }

    /**
     * Generates a database path name from the connection string, so that
     * each connection string gets its own cache file.
     */
    public static String hashConnectionString(String connStr) {
        try {
            return HexCodec.encode(DigestProvider.INSTANCE.getMessageDigest()
                    .digest(connStr.getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException e) {
            return String.format("HASH%08x", Integer.valueOf(connStr.hashCode()));
        }
    }

    /**
     * Returns the data directory below APPDATA or, failing that, below user.home;
     * null if none can be created.
     */
    static synchronized File getDataDir() {
        if (appDataDir == null) {
            File ddUserDir = null;

            String appData = System.getenv("APPDATA");
            if (appData != null && appData.length() > 0) {
                ddUserDir = PathResolver.resolveFile(appData, null);

                if (!ddUserDir.isDirectory())
                    ddUserDir = null;
            }

            if (ddUserDir == null) {
                String userHome = System.getProperty("user.home");
                if (userHome != null && userHome.length() > 0) {
                    ddUserDir = PathResolver.resolveFile(userHome, null);

                    if (!ddUserDir.isDirectory())
                        ddUserDir = null;
                }
            }

            if (ddUserDir != null) {
                appDataDir = new File(ddUserDir, "Progress/Connect DataDirect/1");

                if (!appDataDir.exists()) {
                    try {
                        // mkdirs failures are ignored; the isDirectory test below decides whether
                        // the directory can be used.
                        appDataDir.mkdirs();
                    }
                    catch (Exception e) {}
                }

                if (!appDataDir.isDirectory())
                    appDataDir = null;
            }
        }

        return appDataDir;
    }

    /**
     * getCalendar builds only GregorianCalendar instances, so the cast holds.
     */
    public GregorianCalendar getGregorianCalendar() {
        return (GregorianCalendar)getCalendar();
    }

    /**
     * Returns a shared scratch buffer of at least minLen characters.
     */
    public char[] getCharBuffer(int minLen){
        if(charBuffer.length < minLen){
            charBuffer = new char[minLen];
        }
        return charBuffer;
    }

    public int getStmtCallLimit() {
        return stmtCallLimit;
    }

    /**
     * Storage checks the requested limit and may replace it.
     */
    public void setStmtCallLimit(int stmtCallLimit) {
        this.stmtCallLimit = getStorage().checkServiceStmtCallLimit(stmtCallLimit);
    }

    public int getFetchSize() {
        return callFetchSize;
    }

    public void setFetchSize(int callDepth) {
        this.callFetchSize =callDepth;
    }

    public AdapterContext getStorage() {
        return storage;
    }

    /**
     * Uses the store named after the current schema, falling back to the first store.
     */
    public AbstractPhoenixAdapter getDefaultStore() {
        AbstractPhoenixAdapter phAdapter = storage.getByName(currentSchema.name);
        if (phAdapter == null)
            phAdapter = storage.getAt(0);
        return phAdapter;
    }

    public AbstractPhoenixAdapter getStoreFor(DbTableMeta dk){
        return storage.getByMetadata(dk);
    }

    public AbstractPhoenixAdapter getStoreNamed(String schema){
        // In pure passthrough the one store serves every schema of the data source.
        AbstractPhoenixAdapter store = storage.getByName(schema);
        // Outside pure passthrough an unknown schema gives null, and callers must handle that.
        return store == null && database.metaDatabase.isPurePassthrough() ? storage.getAt(0) : store;
    }

    public NativeMetaDatabase getNativeMetadata() {
        return getDefaultStore().getMetaMap().getNativeMetadata();
    }

    /** Query timeout bookkeeping for a statement waiting on the session lock. */
    class PendingWait {
        boolean added;
        volatile long cachedTxId;
        volatile int pendingCount;
        volatile boolean aborted;

        /**
         * The session is registered with the reaper only once; a timeout of 0 arms nothing.
         */
        void beginWait(int queryTimeout) {
            aborted = false;
            if (queryTimeout == 0)
                return;
            this.pendingCount = queryTimeout;
            cachedTxId = transactionCounter;
            if (!added) {
                Session.this.database.sessionReaper.n(Session.this);
                added = true;
            }
        }

        /**
         * Reads and clears the abort flag and stops any countdown still running.
         */
        boolean consumeAborted() {
            boolean r = aborted;
            pendingCount = 0;
            aborted = false;
            return r;
        }

        /**
         * True when no countdown is running, when the countdown has just ended, or when the
         * transaction changed, which also resets the countdown; false while it is still counting.
         */
        public boolean tryWake() {

            if (pendingCount == 0) {
                return true;
            }
            if (!aborted && cachedTxId == transactionCounter) {
                pendingCount--;
                if (pendingCount <= 0) {
                    pendingCount = 0;
                    aborted = true;
                    lock.signal(0);
                    return true;
                }
                return false;
            }
            cachedTxId = 0;
            pendingCount = 0;
            aborted = false;
            return true;
        }
    }

    @Override
    public boolean isCloudSession() {
        return true;
    }

    public String getSql(){
        return parser.info.text;
    }

    public AsyncLogger getLogBuilder() {
        return logBuilder;
    }

	/**
	 * Scans the connection string and then each config-options value, adding nested ConfigOptions
	 * values to the queue as they appear. Each key known to the adapter's templates is written
	 * under its template name into the connection string or the config options; unknown keys are
	 * dropped. A tokenizer error stops all scanning and keeps what was collected so far.
	 */
	public static void applyCloudProps(HsqlProperties theProperties, PhoenixErrorFactory errMap) {
        String connectionString = theProperties.getProperty("cloudconnectionstring");
        String configOptions = theProperties.getProperty("cloudconfigoptions");
		String adapter = theProperties.getProperty("cloudadapter");

		// Property definitions are searched before the defaults, because findOption returns the
		// first match.
		DefinitionTemplate[] pTemplates = new DefinitionTemplate[] {MetaDatabase.findPropertyDefs(adapter).getTemplate(), MetaDatabase.findPropertyDefaults(adapter).getTemplate()};

		Deque<String> queue = new LinkedList<String>();
        queue.addLast(connectionString);
        if (!StringUtils.isNullOrEmpty(configOptions))
        	queue.addLast(configOptions);

        // Process the values in order; the connect string comes first, so later config values override it.
        String str = queue.poll();

        StringBuilder cStrProps = new StringBuilder();
        StringBuilder cfgOptsProps = new StringBuilder();

        while (str != null) {
            ConnectionStringTokenizer cst = new ConnectionStringTokenizer(str, true);
            int startOffset = cst.startOffset();
            int nextOffset;

            while (startOffset < cst.getLength()) {
                try {
                	nextOffset = cst.nextOffset(startOffset);
                }
                catch (TokenOffsetException toe) {
                	queue.clear();
                	break;
                }
                // Keys are upper-cased so that the template lookup does not depend on case.
                String currentAttr = cst.keyName().toUpperCase();
				ConnectionDefinition target = null;
				if ("ConfigOptions".equalsIgnoreCase(currentAttr)) {
					queue.addLast(unwrapValue(cst.valueText()));
				}
				else {
					target = findOption(pTemplates, currentAttr);
				}

				if (target != null) {
					StringBuilder ps = target.isConnectionOption() ? cStrProps : cfgOptsProps;
					if (ps.length() > 0)
						ps.append(';');
                    ps.append(target.getName()).append('=');
                    String val = cst.valueText();
                    // A value that cannot stand unquoted is quoted before it is written back.
                    if (StringUtils.isSafeUnquoted(val))
                        ps.append(val);
                    else
                        ps.append(StringUtils.quote(val));
                }

                // nextOffset is the length of the token just read, so adding it moves to the next
                // pair.
                startOffset += nextOffset;
            }
        	str = queue.poll();
        }
		theProperties.setProperty("cloudconnectionstring", cStrProps.toString());
		if (cfgOptsProps.length() == 0)
			theProperties.removeProperty("cloudconfigoptions");
		else
			theProperties.setProperty("cloudconfigoptions", cfgOptsProps.toString());
	}

	/** Trims the value and strips one pair of enclosing quotes, parentheses or braces. */
	private static String unwrapValue(String optionPairs) {
		optionPairs = optionPairs.trim();
		String newVal = optionPairs;
		if (optionPairs.length() >= 2) {
			char startChar = optionPairs.charAt(0);
			char endChar = optionPairs.charAt(optionPairs.length() - 1);
			if ((startChar == '"' && endChar == '"') ||
				(startChar == '\'' && endChar == '\'') ||
				(startChar == '(' && endChar == ')') ||
				(startChar == '{' && endChar == '}'))
			{
				newVal = optionPairs.substring(1, optionPairs.length() - 1);
			}
		}

		return newVal;
	}

	/**
	 * A null name throws IllegalArgumentException; a name found in no template gives null.
	 */
	public static ConnectionDefinition findOption(DefinitionTemplate[] pTemplates, String optionName) {
		if (optionName == null) {
			throw new IllegalArgumentException("optionName cannot be null");
		}

		for (DefinitionTemplate template : pTemplates) {
			ConnectionDefinition def = template.findByName(optionName);
			if (def != null)
				return def;
		}

		return null;
	}

	public static String resolveCreateMap(HsqlProperties theProperties) {
		return resolveCreateMapWith(theProperties, MetaDatabase.findPropertyDefs(theProperties.getProperty("cloudadapter")));
	}

	/**
	 * A value starting with a digit is used as an index into CREATE_MAP_VALUES: "1" gives entry 1,
	 * while an index past the end keeps the digits as they are. An empty value takes the
	 * template's default, a Short index.
	 */
	public static String resolveCreateMapWith(HsqlProperties theProperties, AbstractConnectionProperties templates) {
		String createMap = PropertyValues.getFirstValue(theProperties.getProperties());
		if (!StringUtils.isNullOrEmpty(createMap) && Character.isDigit(createMap.codePointAt(0))) {
			int val = IntParser.parseLeadingInt(createMap);
			if (val < ConnectionPropertyNames.CREATE_MAP_VALUES.length)
				createMap = ConnectionPropertyNames.CREATE_MAP_VALUES[val];
		}
		if (StringUtils.isNullOrEmpty(createMap) && templates != null) {
			Object defVal = templates.getTemplate().findByName("CreateMap").getDefaultValue();
			createMap = ConnectionPropertyNames.CREATE_MAP_VALUES[((Short) defVal).shortValue()];
		}
		return createMap;
	}
}
