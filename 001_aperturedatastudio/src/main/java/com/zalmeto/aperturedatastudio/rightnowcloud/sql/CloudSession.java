/*
 * Holds one client connection's state and answers its protocol requests. execute takes each
 * ProtocolMessage, applies per-request fetch settings and draws a new transaction id. It then
 * dispatches on the message type to the prepare, execute, fetch, batch, bulk, settings and
 * transaction helpers, and stamps the reply with the request id, session id and drained warnings.
 * Outside plain auto-commit, or inside a nested transaction, work is queued in requestQueue and in
 * the environment's transaction manager, and deferred table operations run at commit. Close,
 * commit, rollback and request handling synchronize on the shared DriverEnvironment, and
 * openSession builds a new session from connection properties.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.jdbc.rightnowcloud.CloudDriver;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AdapterContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.PropertyStringParser;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.NativeMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.TransactionException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.ArrayUtil;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.BundleList;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.IntKeyCache;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.SavepointStack;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.java.JavaCompat;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist.PersistentProperties;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.store.NumberFactory;
import com.zalmeto.aperturedatastudio.rightnowutil.FileUtil;
import com.zalmeto.aperturedatastudio.rightnowutil.LogUtil;
import com.zalmeto.aperturedatastudio.rightnowutil.MessageException;
import com.zalmeto.aperturedatastudio.rightnowutil.PropertiesLoader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class CloudSession
{
    static String revision;
    /**
     * Zero-length array used as the starting charBuffer, so the first ensureCharBuffer call with a
     * positive size allocates.
     */
    public static final char[] emptyChars;
    /**
     * These three flags are volatile so their getters and the early closed checks can read them
     * without holding the environment lock.
     */
    private volatile boolean autoCommit;
    private volatile boolean readOnly;
    private volatile boolean closed;
    DriverEnvironment environment;
    private ConnectionInfo connectionInfo;
    /**
     * Requests queued while not in plain auto-commit. Its size sets savepoint and
     * nested-transaction marks, and commit and rollback use it to decide whether they have
     * anything to send.
     */
    BundleList requestQueue;
    /**
     * Set between beginNestedTransaction and endNestedTransaction. While it is set, submitQuery
     * and submitUpdate queue work even in auto-commit mode, and nestedTransactionMark holds the
     * queue size from the start of the nested transaction.
     */
    private boolean inNestedTransaction;
    private int nestedTransactionMark;
    int transactionIsolation;
    /**
     * defaultFetchSize replaces a request's max rows of 0 or -1, and defaultChunkSize replaces a
     * request fetch size of 0; openSession sets both from the connect message.
     */
    int defaultFetchSize;
    int defaultChunkSize;
    /**
     * Reset to 0 on each request and set to the message's chunk size for execute and fetch-chunk
     * requests.
     */
    int fetchCount;
    int executeFlags;
    /**
     * A fresh id from the transaction manager for every request; queued requests carry it, and the
     * date and time caches compare against it to know when to read the clock again.
     */
    long currentTxId;
    long sequence;
    /**
     * sessionFlags is overwritten from each request's status while baseFlags is 0; setFlags sets
     * both to one value, and a nonzero baseFlags then stops that overwrite.
     */
    private int sessionFlags;
    private int baseFlags;
    private Number cachedNumber;
    private final int sessionId;
    /**
     * Named savepoints, each pushed together with the request queue size at the time it was set.
     */
    SavepointStack savepoints;
    private boolean deferChecks;
    private SqlParams tokenizer;
    private SqlParser statementParser;
    /**
     * Shared reply for requests that succeed without data; execute stamps the request id, session
     * id and warnings onto this same instance each time it is returned.
     */
    final ProtocolMessage okReply;
    /**
     * Returned by drainWarnings when no warnings are held, so drainWarnings never returns null.
     */
    public static final SchemaException[] noErrors;
    /**
     * Bit field parsed from the cloudappworkarounds property; bit 0 turns on the prepare-time
     * expression change in execute.
     */
    private int appWorkarounds;
    AdapterContext adapter;
    /**
     * Table operations collected during a transaction; commit merges and runs them, and rollback
     * drops them unrun.
     */
    ArrayList<TableOperation> deferredOps;
    /**
     * True only while collectDeferredErrors runs, which makes isManualTransaction report false for
     * that time.
     */
    private boolean inCommit;
    public SchemaRef currentSchema;
    public SchemaRef defaultSchema;
    /**
     * Schema to return to after changeSchema; null when nothing is saved.
     */
    private SchemaRef savedSchema;
    boolean schemaLocked;
    boolean schemaFlag;
    /**
     * Per-session result caches keyed by SchemaRef.hashCode and created on the first non-null put.
     * The primary one is cleared on every commit and rollback, and after auto-commit requests in
     * finishRequest.
     */
    private IntKeyCache primaryCache;
    private IntKeyCache secondaryCache;
    final Logger sqlLogger;
    final Logger communicationLogger;
    /**
     * Reused to build request and reply log lines; execute resets its length before each use.
     */
    final StringBuilder logBuffer;
    GregorianCalendar clientCalendar;
    private char[] charBuffer;
    /**
     * Set by markCheckpointPending and consumed by finishRequest, which forces a checkpoint after
     * the next finished request.
     */
    private boolean checkpointPending;
    public static final String LOGGING_CONFIG_FILE = "ddlogging.properties";
    /**
     * Guards initLogging so the logging configuration is attempted at most once for this class.
     */
    private static boolean loggingConfigured;
    static String loggingConfigPath;
    static String buildId;
    /**
     * Resolved lazily by dataDir and kept once a usable directory is found.
     */
    static File dataDirectory;
    /**
     * Binds the session to the thread for the length of execute, so current can find it from code
     * that holds no session reference.
     */
    static final ThreadLocal<CloudSession> currentSession;
    private final long startTime;
    DirectExecutor directExecutor;
    CompiledStatementExecutor preparedExecutor;
    StatementCache statementCache;
    /**
     * timeCacheRequest holds the transaction id the cached date, time and timestamp were made for,
     * and timeCacheMillis holds the clock reading they share.
     */
    long timeCacheRequest;
    long timeCacheMillis;
    Date cachedDate;
    Time cachedTime;
    Timestamp cachedTimestamp;
    /**
     * Warnings gathered by addWarning and handed out with the next reply; null until the first one
     * arrives.
     */
    BundleList warnings;

    final CloudSession self() {
        return this;
    }

    /**
     * Returns the session whose execute call is running on this thread, or null outside such a
     * call.
     */
    public static CloudSession current() {
        return CloudSession.currentSession.get();
    }

    /**
     * Wires the session to its environment and adapter. Both executors and the SQL parser get this
     * session, the parser and the session share one SqlParams tokenizer, and the statement cache
     * comes from the environment. The adapter gets this session as its listener before resetSchema
     * picks the starting schema. Defaults are isolation 2 and chunk size 2.
     */
    CloudSession(final DriverEnvironment environment, final ConnectionInfo info, final boolean autocommit, final boolean readOnly, final int id, final AdapterContext adapter) {
        this.okReply = new ProtocolMessage(ProtocolMessage.COUNT);
        this.transactionIsolation = 2;
        this.defaultChunkSize = 2;
        this.cachedNumber = NumberFactory.of(0);
        this.charBuffer = CloudSession.emptyChars;
        this.startTime = System.currentTimeMillis();
        this.logBuffer = new StringBuilder();
        this.sqlLogger = environment.logger;
        this.communicationLogger = Logger.getLogger("datadirect.cloud.drivercommunication." + environment.getName());
        this.sessionId = id;
        this.environment = environment;
        this.connectionInfo = info;
        this.adapter = adapter;
        this.requestQueue = new BundleList(true);
        this.savepoints = new SavepointStack(4);
        this.autoCommit = autocommit;
        this.readOnly = readOnly;
        this.directExecutor = new DirectExecutor(this);
        this.preparedExecutor = new CompiledStatementExecutor(this);
        this.statementCache = environment.cache;
        this.tokenizer = new SqlParams();
        this.statementParser = new SqlParser(this, this.environment, this.tokenizer);
        this.deferredOps = new ArrayList<TableOperation>();
        adapter.setListener(this);
        this.resetSchema();
    }

    /**
     * Takes the schema from the connection info, falling back to the environment's default schema
     * when the connection names none.
     */
    final void resetSchema() {
        final SchemaRef schema = this.connectionInfo.getSchema();
        this.currentSchema = ((schema == null) ? this.environment.schemas.getDefault() : schema);
    }

    final void markCheckpointPending() {
        this.checkpointPending = true;
    }

    public int getSessionId() {
        return this.sessionId;
    }

    public GregorianCalendar getClientCalendar() {
        return this.clientCalendar;
    }

    /**
     * Grows the shared buffer only when it is shorter than n, dropping its old contents. The
     * returned array can be longer than n and is the same one later callers get: after a request
     * for 10, a request for 4 returns the 10-long array.
     */
    public char[] ensureCharBuffer(final int n) {
        if (this.charBuffer.length < n) {
            this.charBuffer = new char[n];
        }
        return this.charBuffer;
    }

    /**
     * Checks closed again inside the lock so two racing close calls run the teardown once. The
     * adapter at index 0 is flushed first. Failures of the flush, rollback and disconnect steps
     * are swallowed so the remaining cleanup still runs.
     */
    public void close() {
        if (this.closed) {
            return;
        }
        synchronized (this.environment) {
            if (this.closed) {
                return;
            }
            final AbstractCloudAdapter adapter = this.adapter.getTableAt(0);
            try {
                adapter.flush();
            }
            catch (SchemaException ex) {}
            // Unregisters before rolling back; closed is still false here, so rollbackInternal
            // below does not take its early return.
            this.environment.sessions.unregister(this);
            try {
                this.rollbackInternal();
            }
            catch (SchemaException ex2) {}
            try {
                this.environment.checkpoints.execute(this, "DISCONNECT");
            }
            catch (SchemaException ex3) {}
            this.clearPrimaryCache();
            this.clearSecondaryCache();
            this.statementCache.closeSession(this.sessionId);
            this.environment.releaseResources();
            // References are dropped only after the environment has released its resources;
            // methods reached after this depend on the closed check, and closed is set last.
            this.environment = null;
            this.connectionInfo = null;
            this.requestQueue = null;
            this.savepoints = null;
            this.preparedExecutor = null;
            this.statementCache = null;
            this.directExecutor = null;
            this.cachedNumber = null;
            this.closed = true;
        }
    }

    public boolean isClosed() {
        return this.closed;
    }

    public void setTransactionIsolation(final int transactionIsolation) throws SchemaException {
        this.transactionIsolation = transactionIsolation;
    }

    public int getTransactionIsolation() throws SchemaException {
        return this.transactionIsolation;
    }

    final void setCachedNumber(final Number cachedNumber) {
        this.cachedNumber = cachedNumber;
    }

    final Number getCachedNumber() {
        return this.cachedNumber;
    }

    public DriverEnvironment getEnvironment() {
        return this.environment;
    }

    public AdapterContext getAdapter() {
        return this.adapter;
    }

    final AbstractCloudAdapter getAdapterStatement(final TableMetadata tableMetadata) {
        return this.adapter.getTableFor(tableMetadata);
    }

    final AbstractCloudAdapter getAdapterStatement(final String s) {
        return this.adapter.getTable(s);
    }

    public boolean isRestricted() {
        return this.environment.restricted;
    }

    public String getConnectionInfoName() {
        return this.connectionInfo.getName();
    }

    public ConnectionInfo getConnectionInfo() {
        return this.connectionInfo;
    }

    final void setConnectionInfo(final ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    final int getSessionFlags() {
        return this.sessionFlags;
    }

    final int getBaseFlags() {
        return this.baseFlags;
    }

    /**
     * Sets the current and base flags together; a nonzero value stops execute from taking flags
     * from each request's status.
     */
    final void setFlags(final int sessionFlags) {
        this.sessionFlags = (this.baseFlags = sessionFlags);
    }

    final void verifyConnection() throws SchemaException {
        this.connectionInfo.reset();
    }

    final void storeSchema(final SchemaRef schemaRef, final int n) throws SchemaException {
        this.connectionInfo.store(schemaRef, n);
    }

    final void setSchemaName(final String schemaName) throws SchemaException {
        this.connectionInfo.setSchemaName(schemaName);
    }

    /**
     * Raises error code 31 when the session is read-only.
     */
    final void checkWritable() throws SchemaException {
        if (this.readOnly) {
            throw ErrorFactory.createCode(31);
        }
    }

    /**
     * Raises the same code 31 when the environment asks for a check and the connection is not
     * modifiable, before the read-only check runs.
     */
    final void checkModifiable() throws SchemaException {
        if (this.environment.requiresCheck() && !this.connectionInfo.isModifiable()) {
            throw ErrorFactory.createCode(31);
        }
        this.checkWritable();
    }

    /**
     * In auto-commit outside a nested transaction, the statement runs at once and false is
     * returned. Otherwise a PendingRequest tagged with the current transaction id is added to both
     * the session queue and the environment's transaction manager, and true is returned.
     */
    final boolean submitQuery(final BaseStatement baseStatement, final QueryArgs queryArgs) throws SchemaException {
        if (this.autoCommit && !this.inNestedTransaction) {
            baseStatement.executeNow(queryArgs);
            return false;
        }
        final PendingRequest pendingRequest = new PendingRequest(true, baseStatement, queryArgs, this.currentTxId);
        this.requestQueue.add(pendingRequest);
        this.environment.transactions.enqueue(this, pendingRequest);
        return true;
    }

    /**
     * Same split as submitQuery, but in plain auto-commit the statement's rejectDeferred is called
     * instead of running it, and the queued request is built with false instead of true.
     */
    final boolean submitUpdate(final BaseStatement baseStatement, final QueryArgs queryArgs) throws SchemaException {
        if (this.autoCommit && !this.inNestedTransaction) {
            baseStatement.rejectDeferred(queryArgs);
            return false;
        }
        final PendingRequest pendingRequest = new PendingRequest(false, baseStatement, queryArgs, this.currentTxId);
        this.requestQueue.add(pendingRequest);
        this.environment.transactions.enqueue(this, pendingRequest);
        return true;
    }

    /**
     * True when auto-commit is off and no commit is running deferred operations.
     */
    final boolean isManualTransaction() {
        return !this.inCommit && !this.autoCommit;
    }

    public void setAutoCommit(final boolean b) throws TransactionException, SchemaException {
        LogUtil.log(Level.FINER, this.sqlLogger, "TX SETAUTOCOMMIT: " + b);
        this.applyAutoCommit(b);
    }

    /**
     * Does nothing after close or when the value is unchanged. Pending work is committed under the
     * old mode before the flag flips, and the auto-commit command is sent afterwards so it
     * reflects the new value. A failure sending that command is ignored, but a commit failure
     * propagates and leaves the mode unchanged.
     */
    public void applyAutoCommit(final boolean b) throws TransactionException, SchemaException {
        if (this.closed) {
            return;
        }
        synchronized (this.environment) {
            if (b != this.autoCommit) {
                this.commitInternal();
                this.autoCommit = b;
                try {
                    this.environment.checkpoints.execute(this, this.getAutoCommitCommand());
                }
                catch (SchemaException ex) {}
            }
        }
    }

    public void beginTransaction() throws SchemaException {
    }

    public void cleanupTransaction() throws SchemaException {
    }

    public void commit() throws TransactionException, SchemaException {
        LogUtil.log(Level.FINER, this.sqlLogger, "TX COMMIT");
        this.commitInternal();
    }

    /**
     * Deferred operations run first, even when the queue is empty. Queued work is then committed
     * if any exists, with a failure of that commit ignored; the transaction manager releases the
     * session and the primary cache is cleared. Deferred errors are raised only after all of that,
     * as one batch error with code 92, so the commit completes even when they are reported.
     */
    public void commitInternal() throws TransactionException, SchemaException {
        if (this.closed) {
            return;
        }
        synchronized (this.environment) {
            final ArrayList<SchemaException> deferredErrors = this.collectDeferredErrors();
            if (!this.requestQueue.isEmpty()) {
                try {
                    this.environment.checkpoints.commitTx(this);
                }
                catch (SchemaException ex) {}
            }
            this.environment.transactions.release(this);
            this.clearPrimaryCache();
            if (deferredErrors != null) {
                final SchemaException[] array = new SchemaException[deferredErrors.size()];
                deferredErrors.toArray(array);
                throw ErrorFactory.createBatch(92, null, array);
            }
        }
    }

    /**
     * Merges deferredOps, runs each merged operation and gathers every non-null error it returns.
     * It returns null rather than an empty list when there are none. The finally block resets
     * inCommit and empties deferredOps even if an operation throws, so those operations are not
     * run again at the next commit.
     */
    private final ArrayList<SchemaException> collectDeferredErrors() throws SchemaException {
        this.inCommit = true;
        final ArrayList<TableOperation> mergeAll = TableOperation.mergeAll(this.deferredOps);
        ArrayList<SchemaException> list = null;
        try {
            for (int size = mergeAll.size(), i = 0; i < size; ++i) {
                final SchemaException[] execute = mergeAll.get(i).execute(this);
                if (execute != null) {
                    for (int j = 0; j < execute.length; ++j) {
                        if (execute[j] != null) {
                            if (list == null) {
                                list = new ArrayList<SchemaException>();
                            }
                            list.add(execute[j]);
                        }
                    }
                }
            }
        }
        finally {
            this.inCommit = false;
            this.deferredOps.clear();
        }
        return list;
    }

    public void rollback() throws SchemaException {
        LogUtil.log(Level.FINER, this.sqlLogger, "TX ROLLBACK");
        this.rollbackInternal();
    }

    /**
     * Deferred operations are dropped unrun. ROLLBACK is sent only when requests are queued, and
     * its failure is ignored. The transaction manager's discard is then called and the primary
     * cache is cleared.
     */
    public void rollbackInternal() throws SchemaException {
        if (this.closed) {
            return;
        }
        synchronized (this.environment) {
            this.deferredOps.clear();
            if (this.requestQueue.size() != 0) {
                try {
                    this.environment.checkpoints.execute(this, "ROLLBACK");
                }
                catch (SchemaException ex) {}
            }
            this.environment.transactions.discard(this);
            this.clearPrimaryCache();
        }
    }

    public void unsupportedOperation() throws SchemaException {
        throw new SchemaException("", "", 0);
    }

    /**
     * Removing the name first means a reused name moves that savepoint to the top with a new mark.
     * The mark is the queue size, so with 3 queued requests the savepoint records 3. A failure
     * sending SAVEPOINT is ignored.
     */
    final void setSavepoint(final String s) throws SchemaException {
        this.savepoints.remove(s);
        this.savepoints.push(s, NumberFactory.of(this.requestQueue.size()));
        try {
            this.environment.checkpoints.execute(this, "SAVEPOINT " + s);
        }
        catch (SchemaException ex) {}
    }

    /**
     * Sends the rollback-to command, ignoring its failure, then asks the transaction manager to
     * roll back to the named savepoint. Nothing is done after close.
     */
    final void rollbackToSavepoint(final String s) throws SchemaException {
        if (this.closed) {
            return;
        }
        try {
            this.environment.checkpoints.execute(this, "ROLLBACK TO SAVEPOINT " + s);
        }
        catch (SchemaException ex) {}
        this.environment.transactions.rollbackToSavepoint(this, s);
    }

    /**
     * Raises error code 44 when the name is not found. Otherwise the stack is truncated one entry
     * at a time until its size equals the savepoint's index, removing it and every later entry:
     * with [a, b, c], releasing b (index 1) leaves [a].
     */
    final void releaseSavepoint(final String s) throws SchemaException {
        final int index = this.savepoints.indexOf(s);
        ErrorFactory.check(index >= 0, 44, s);
        while (this.savepoints.size() > index) {
            this.savepoints.truncate(this.savepoints.size() - 1);
        }
    }

    /**
     * A second begin while already nested fails the state assertion. The queue size is saved as
     * the mark, and in auto-commit mode SET AUTOCOMMIT FALSE is sent through the checkpoint
     * manager, with its failure ignored.
     */
    final void beginNestedTransaction() throws SchemaException {
        if (this.inNestedTransaction) {
            ErrorFactory.assertState(false, "beginNestedTransaction");
        }
        this.nestedTransactionMark = this.requestQueue.size();
        this.inNestedTransaction = true;
        if (this.autoCommit) {
            try {
                this.environment.checkpoints.execute(this, "SET AUTOCOMMIT FALSE");
            }
            catch (SchemaException ex) {}
        }
    }

    /**
     * A second end when not nested fails the state assertion. With b true, the transaction manager
     * rolls back to the saved mark. In auto-commit mode the session's transaction is then released
     * and auto-commit is switched back on; outside auto-commit the queued work stays pending for a
     * later commit.
     */
    final void endNestedTransaction(final boolean b) throws SchemaException {
        if (!this.inNestedTransaction) {
            ErrorFactory.assertState(false, "endNestedTransaction");
        }
        if (b) {
            this.environment.transactions.rollbackToMark(this, this.nestedTransactionMark, true);
        }
        this.inNestedTransaction = false;
        if (this.autoCommit) {
            this.environment.transactions.release(this);
            try {
                this.environment.checkpoints.execute(this, "SET AUTOCOMMIT TRUE");
            }
            catch (SchemaException ex) {}
        }
    }

    /**
     * Switching read-only off raises error code 31 in a restricted environment; switching it on is
     * always allowed.
     */
    public void setReadOnly(final boolean readOnly) throws SchemaException {
        if (!readOnly && this.environment.restricted) {
            throw ErrorFactory.createCode(31);
        }
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    final boolean isInNestedTransaction() {
        return this.inNestedTransaction;
    }

    public boolean isAutoCommit() {
        return this.autoCommit;
    }

    final void setDeferChecks(final boolean deferChecks) {
        this.deferChecks = deferChecks;
    }

    final boolean isDeferChecks() {
        return this.deferChecks;
    }

    public String getAutoCommitCommand() {
        return this.autoCommit ? "SET AUTOCOMMIT TRUE" : "SET AUTOCOMMIT FALSE";
    }

    final boolean isConnected() {
        return this.connectionInfo.isOpen();
    }

    final long getStartTime() {
        return this.startTime;
    }

    final int getPendingRequestCount() {
        return this.requestQueue.size();
    }

    final boolean hasSchemaName(final String s) throws SchemaException {
        return this.connectionInfo.hasSchemaName(s);
    }

    final boolean hasSchemaRef(final SchemaRef schemaRef) throws SchemaException {
        return this.connectionInfo.hasSchemaRef(schemaRef);
    }

    /**
     * Resets the parser on the SQL text and dispatches on the first token to the matching compile
     * method. An unrecognised first keyword yields an empty CompiledStatement on the current
     * schema instead of an error.
     */
    final CompiledStatement compileStatement(final String sql) throws SchemaException {
        this.statementParser.reset(sql);
        int brackets = 0;
        CompiledStatement statement;
        switch (TokenTable.get(this.tokenizer.nextToken())) {
            case TokenTable.CALL:
                statement = this.statementParser.compileCall();
                break;
            case TokenTable.DELETE:
                statement = this.statementParser.compileDelete();
                break;
            case TokenTable.INSERT:
                statement = this.statementParser.compileInsert();
                break;
            case TokenTable.MERGE:
                statement = this.statementParser.compileMerge();
                break;
            case TokenTable.OPEN_BRACKET:
                // count the leading brackets, then compile like keyword 193
                brackets = this.statementParser.parseOpenBrackets() + 1;
            // The bracket case has no break, so it falls into this select compile with its count;
            // a plain SELECT passes 0.
            case TokenTable.SELECT:
                statement = this.statementParser.compileSelect(brackets);
                break;
            case TokenTable.UPDATE:
                statement = this.statementParser.compileUpdate();
                break;
            case TokenTable.EXPLAIN:
                statement = this.statementParser.compileExtended();
                break;
            default:
                statement = new CompiledStatement(this.currentSchema);
                break;
        }
        // only separators may follow the statement
        if (statement.type != 9) {
            // Statements of type 9 skip this scan. For the rest, every leftover token must be
            // empty or a semicolon: a trailing semicolon passes, and any other token raises error
            // code 11 carrying that token.
            while (this.tokenizer.getPosition() < this.tokenizer.getLength()) {
                final String token = this.tokenizer.nextToken();
                if (token.length() != 0 && !token.equals(";")) {
                    throw ErrorFactory.createWithValue(11, (Object)token);
                }
            }
        }
        // The SQL text is attached only after the trailing-token check passes.
        statement.sqlText = sql;
        return statement;
    }

    /**
     * Runs one request and builds its reply. If the session is closed, the check below produces an
     * error reply instead of a thrown exception, and the dispatch is skipped.
     */
    public ProtocolMessage execute(final ProtocolMessage protocolMessage) {
        // Bound first so that code reached during the request can call current.
        CloudSession.currentSession.set(this);
        if (this.communicationLogger.isLoggable(Level.FINER)) {
            this.logBuffer.setLength(0);
            this.logBuffer.append("REQUEST = ");
            protocolMessage.appendTo(this.logBuffer, this.communicationLogger.isLoggable(Level.FINEST));
            LogUtil.log(Level.FINER, this.communicationLogger, this.logBuffer.toString());
        }
        ProtocolMessage checkpoint = null;
        try {
            if (this.closed) {
                ErrorFactory.check(false, 33, ErrorFactory.messageOf(222));
            }
        }
        catch (Throwable t) {
            checkpoint = new ProtocolMessage(t, null);
        }
        if (checkpoint == null) {
            synchronized (this.environment) {
                final int type = protocolMessage.type;
                // Flags follow each request's status until setFlags gives a nonzero base.
                if (this.baseFlags == 0) {
                    this.sessionFlags = protocolMessage.status;
                }
                // A max rows of 0 or -1 falls back to the session default, so with a default of
                // 500 a request sending -1 sets 500 on the adapter.
                int defaultFetchSize = protocolMessage.getMaxRows();
                if (defaultFetchSize == 0 || defaultFetchSize == -1) {
                    defaultFetchSize = this.defaultFetchSize;
                }
                this.adapter.setMaxRows(defaultFetchSize);
                // A fetch size of 0 falls back to defaultChunkSize, which is 2 unless openSession
                // or setDefaultChunkSize changed it.
                int fetchSize = protocolMessage.getFetchSize();
                if (fetchSize == 0) {
                    fetchSize = this.defaultChunkSize;
                }
                this.adapter.setFetchSize(fetchSize);
                this.fetchCount = 0;
                // A new id per request; it also makes the next getCachedDate, getCachedTime or
                // getCachedTimestamp call read the clock again.
                this.currentTxId = this.environment.transactions.nextId();
                JavaCompat.reset();
                switch (type) {
                    // Execute, direct execute, bulk load, bulk end, batch and batch SQL results
                    // pass through finishRequest; prepare, fetch, settings and the other control
                    // requests do not.
                    case ProtocolMessage.EXECUTE: {
                        this.fetchCount = protocolMessage.getChunkSize();
                        this.executeFlags = protocolMessage.getAutoCommit();
                        LogUtil.log(Level.FINER, this.sqlLogger, "EXECUTE - ID: " + protocolMessage.getStatementId() + " CHUNK SIZE: " + this.fetchCount);
                        checkpoint = this.finishRequest(this.executeWithParams(protocolMessage));
                        break;
                    }
                    case ProtocolMessage.FETCH_CHUNK: {
                        this.fetchCount = protocolMessage.getChunkSize();
                        LogUtil.log(Level.FINER, this.sqlLogger, "FETCHCHUNK - ID: " + protocolMessage.getStatementId() + " CHUNK SIZE: " + this.fetchCount);
                        checkpoint = this.fetchChunk(protocolMessage);
                        break;
                    }
                    case ProtocolMessage.EXEC_DIRECT: {
                        LogUtil.log(Level.FINE, this.sqlLogger, "EXECDIRECT: " + protocolMessage.getSql());
                        this.executeFlags = protocolMessage.getAutoCommit();
                        checkpoint = this.finishRequest(this.executeDirect(protocolMessage.getSql()));
                        break;
                    }
                    // A prepare failure becomes an error reply carrying the SQL text; prepare then
                    // stays null and the describe step below is skipped.
                    case ProtocolMessage.PREPARE: {
                        CompiledStatement prepare = null;
                        LogUtil.log(Level.FINE, this.sqlLogger, "PREPARE: " + protocolMessage.getSql());
                        try {
                            prepare = this.statementCache.prepare(this, protocolMessage.getSql());
                        }
                        catch (Throwable t2) {
                            checkpoint = new ProtocolMessage(t2, protocolMessage.getSql());
                        }
                        // With bit 0 of appWorkarounds set, a prepared statement matching this
                        // shape gets an operand attached: one projected item of kind 43 whose left
                        // side is kind 1, and one parameter whose expression has no operand. The
                        // operand is an expression of kind 8 over constants 0 and 1. An operand
                        // already present is kept.
                        if ((this.appWorkarounds & 0x1) == 0x1 && prepare != null && prepare.projection != null && prepare.projection.items.length == 1 && prepare.paramDescs.length == 1) {
                            final Expression expression = prepare.projection.items[0];
                            if (expression.kind == 43 && expression.left != null && expression.left.kind == 1) {
                                final ParamDescriptor paramDescriptor = prepare.paramDescs[0];
                                if (paramDescriptor.expression != null && paramDescriptor.expression.operand == null) {
                                    paramDescriptor.expression.operand = new Expression(8, new Expression(4, NumberFactory.of(0)), new Expression(4, NumberFactory.of(1)));
                                }
                            }
                        }
                        // describe runs outside any try here, so a failure in it is not turned
                        // into a reply by this case.
                        if (checkpoint == null) {
                            final ProtocolMessage describe = prepare.describe(this);
                            final ProtocolMessage ofPrepared = ProtocolMessage.ofPrepared(prepare.id, describe, prepare.getSummary());
                            LogUtil.log(Level.FINER, this.sqlLogger, "PREPARED - ID: " + prepare.id);
                            checkpoint = ofPrepared;
                        }
                        break;
                    }
                    case ProtocolMessage.BULK_LOAD: {
                        LogUtil.log(Level.FINER, this.sqlLogger, "BULKLOAD - ID: " + protocolMessage.getStatementId() + " ROW COUNT: " + protocolMessage.getSize());
                        checkpoint = this.finishRequest(this.executeBulkLoad(protocolMessage));
                        break;
                    }
                    case ProtocolMessage.SETTINGS: {
                        checkpoint = this.applySettings(protocolMessage);
                        break;
                    }
                    // Only operation 10027 is handled, setting a savepoint named by the message's
                    // SQL field; any other operation is answered with the plain OK reply.
                    case ProtocolMessage.SET_ATTRIBUTE: {
                        final int operation = protocolMessage.getOperation();
                        switch (operation) {
                            case 10027: {
                                try {
                                    this.setSavepoint(protocolMessage.getSql());
                                    break;
                                }
                                catch (Throwable t4) {
                                    checkpoint = new ProtocolMessage(t4, null);
                                    break;
                                }
                            }
                        }
                        if (checkpoint == null) {
                            checkpoint = this.okReply;
                        }
                        break;
                    }
                    // close takes the environment lock this code already holds, which works
                    // because Java monitors are re-entrant.
                    case ProtocolMessage.DISCONNECT: {
                        this.close();
                        checkpoint = this.okReply;
                        break;
                    }
                    // Status 1 rolls back and any other status commits; a failure in either
                    // becomes an error reply instead of OK.
                    case ProtocolMessage.END_TRANSACTION: {
                        final int status = protocolMessage.status;
                        try {
                            if (status == 1) {
                                this.rollbackInternal();
                            }
                            else {
                                this.commitInternal();
                            }
                        }
                        catch (Throwable t5) {
                            checkpoint = new ProtocolMessage(t5, null);
                            break;
                        }
                        checkpoint = this.okReply;
                        break;
                    }
                    case ProtocolMessage.DATABASE_INFO: {
                        checkpoint = this.getDatabaseInfo();
                        break;
                    }
                    case ProtocolMessage.BATCH_SQL: {
                        checkpoint = this.finishRequest(this.executeBatchCounts(protocolMessage));
                        break;
                    }
                    case ProtocolMessage.BATCH_EXECUTE: {
                        LogUtil.log(Level.FINER, this.sqlLogger, "BATCHEXECUTE - ID: " + protocolMessage.getStatementId() + " PARAM SET SIZE: " + protocolMessage.getSize());
                        checkpoint = this.finishRequest(this.executeBatch(protocolMessage));
                        break;
                    }
                    case ProtocolMessage.BULK_END: {
                        LogUtil.log(Level.FINER, this.sqlLogger, "BULKEND - ID: " + protocolMessage.getStatementId());
                        checkpoint = this.finishRequest(this.executeBulkEnd(protocolMessage));
                        break;
                    }
                    // Works like prepare, but describes columns through the prepared executor and
                    // turns a describe failure into an error reply carrying the SQL.
                    case ProtocolMessage.BULK_PREPARE: {
                        CompiledStatement prepare3 = null;
                        LogUtil.log(Level.FINE, this.sqlLogger, "BULKPREPARE: " + protocolMessage.getSql());
                        try {
                            prepare3 = this.statementCache.prepare(this, protocolMessage.getSql());
                        }
                        catch (Throwable t6) {
                            checkpoint = new ProtocolMessage(t6, protocolMessage.getSql());
                        }
                        if (checkpoint == null) {
                            ProtocolMessage describeColumns;
                            try {
                                describeColumns = this.preparedExecutor.describeColumns(prepare3);
                            }
                            catch (Throwable t7) {
                                checkpoint = new ProtocolMessage(t7, protocolMessage.getSql());
                                break;
                            }
                            final ProtocolMessage ofPrepared2 = ProtocolMessage.ofPrepared(prepare3.id, describeColumns, prepare3.getSummary());
                            LogUtil.log(Level.FINER, this.sqlLogger, "PREPARED - ID: " + prepare3.id);
                            checkpoint = ofPrepared2;
                        }
                        break;
                    }
                    // Frees the statement id for this session in the statement cache and answers
                    // with the plain OK reply.
                    case ProtocolMessage.FREE_STATEMENT: {
                        LogUtil.log(Level.FINER, this.sqlLogger, "FREESTMT - ID: " + protocolMessage.getStatementId());
                        this.statementCache.freeStatement(protocolMessage.getStatementId(), this.sessionId, false);
                        checkpoint = this.okReply;
                        break;
                    }
                    // Unknown message types get error code 201 naming this method.
                    default: {
                        checkpoint = new ProtocolMessage(ErrorFactory.create(201, "Session.execute()"), null);
                        break;
                    }
                }
            }
        }
        // The reply, whether a result or an error, gets the request id, this session's id and any
        // held warnings, which drainWarnings then clears.
        checkpoint.requestId = protocolMessage.requestId;
        checkpoint.connectionId = this.sessionId;
        checkpoint.errors = this.drainWarnings();
        if (this.communicationLogger.isLoggable(Level.FINER)) {
            this.logBuffer.setLength(0);
            this.logBuffer.append("REPLY = ");
            checkpoint.appendTo(this.logBuffer, this.communicationLogger.isLoggable(Level.FINEST));
            LogUtil.log(Level.FINER, this.communicationLogger, this.logBuffer.toString());
        }
        // Unbound so the thread no longer refers to the session once the request is done.
        CloudSession.currentSession.remove();
        return checkpoint;
    }

    /**
     * Runs the schema manager's post-request step. In auto-commit, when the reply's chunk size is
     * not 1, it also clears the primary cache and marks a checkpoint due. An exception in those
     * steps replaces the reply with an error reply.
     */
    private final ProtocolMessage finishRequest(final ProtocolMessage protocolMessage) {
        try {
            try {
                if (this.environment != null) {
                    this.environment.schemas.afterRequest(this, this.environment.checkpoints);
                    if (this.autoCommit && protocolMessage.getChunkSize() != 1) {
                        this.clearPrimaryCache();
                        this.environment.checkpoints.markDue();
                    }
                }
                return protocolMessage;
            }
            catch (Exception ex) {
                return new ProtocolMessage(ex, null);
            }
        }
        finally {
            // The session may have been closed while the request ran, which leaves environment
            // null. The pending flag is read and cleared on every request. A checkpoint runs when
            // one is pending or the checkpoint manager reports one is due. If it fails, the
            // failure is logged and never reaches the client.
            if (this.environment != null) {
                final boolean checkpointPending = this.checkpointPending;
                this.checkpointPending = false;
                if (checkpointPending || this.environment.checkpoints.isDue()) {
                    try {
                        this.environment.checkpoints.checkpoint(checkpointPending);
                    }
                    catch (SchemaException ex2) {
                        this.environment.checkpoints.log.log(1, "checkpoint did not complete");
                    }
                }
            }
        }
    }

    /**
     * Also takes the environment lock for callers outside execute; it is re-entrant when called
     * from there.
     */
    public ProtocolMessage executeDirect(final String s) {
        synchronized (this.environment) {
            return this.directExecutor.execute(s);
        }
    }

    final ProtocolMessage runStatement(final CompiledStatement compiledStatement, final Object[] array) {
        return this.preparedExecutor.execute(compiledStatement, array);
    }

    /**
     * Looks up the prepared statement by id for this session; a missing id answers error code 203,
     * and any failure in describeTables becomes an error reply without SQL.
     */
    private final ProtocolMessage executeBulkLoad(final ProtocolMessage protocolMessage) {
        final int statementId = protocolMessage.getStatementId();
        final CompiledStatement lookup = this.environment.cache.lookup(this, statementId, false);
        if (lookup == null) {
            return new ProtocolMessage(ErrorFactory.create(203, (String)null), null);
        }
        try {
            return this.preparedExecutor.describeTables(lookup, protocolMessage);
        }
        catch (Throwable t) {
            return new ProtocolMessage(t, null);
        }
    }

    /**
     * Same lookup and error handling as executeBulkLoad, ending in listIndexes.
     */
    private final ProtocolMessage executeBulkEnd(final ProtocolMessage protocolMessage) {
        final int statementId = protocolMessage.getStatementId();
        final CompiledStatement lookup = this.environment.cache.lookup(this, statementId, false);
        if (lookup == null) {
            return new ProtocolMessage(ErrorFactory.create(203, (String)null), null);
        }
        try {
            return this.preparedExecutor.listIndexes(lookup, protocolMessage);
        }
        catch (Throwable t) {
            return new ProtocolMessage(t, null);
        }
    }

    /**
     * Three statement shapes take a dedicated executor path: type 1 with a simple description, and
     * types 3 and 4 with a simple single-column description. A failure there returns one error
     * reply carrying the SQL instead of per-row results.
     */
    private final ProtocolMessage executeBatch(final ProtocolMessage protocolMessage) {
        final int statementId = protocolMessage.getStatementId();
        final CompiledStatement lookup = this.environment.cache.lookup(this, statementId, false);
        if (lookup == null) {
            return new ProtocolMessage(ErrorFactory.create(203, (String)null), null);
        }
        ProtocolMessage[] array = null;
        if (lookup.type == 1 && lookup.description.isSimple()) {
            try {
                array = this.preparedExecutor.executeParamRows(lookup, protocolMessage);
            }
            catch (Throwable t) {
                return new ProtocolMessage(t, lookup.sqlText);
            }
        }
        else if (lookup.type == 3 && lookup.description.isSimple() && lookup.description.columns.length == 1) {
            try {
                array = this.preparedExecutor.executeBatchUpdate(lookup, protocolMessage);
            }
            catch (Throwable t2) {
                return new ProtocolMessage(t2, lookup.sqlText);
            }
        }
        else if (lookup.type == 4 && lookup.description.isSimple() && lookup.description.columns.length == 1) {
            try {
                array = this.preparedExecutor.executeBatch(lookup, protocolMessage);
            }
            catch (Throwable t3) {
                return new ProtocolMessage(t3, lookup.sqlText);
            }
        }
        else {
            // Any other statement runs once per parameter set, and the array is sized from
            // getSize, so that size must match the number of linked ParamSets. Count replies
            // become fresh COUNT replies with the count as status, row replies pass through, and
            // anything else is recorded as status -2. For three sets returning a count of 5, rows
            // and an error, the batch holds 5, the rows and -2.
            array = new ProtocolMessage[protocolMessage.getSize()];
            int n = 0;
            for (ParamSet paramSet = protocolMessage.params; paramSet != null; paramSet = paramSet.next) {
                final ProtocolMessage execute = this.runStatement(lookup, paramSet.values);
                ProtocolMessage unknownReply;
                if (execute.isCount()) {
                    unknownReply = new ProtocolMessage(ProtocolMessage.COUNT);
                    unknownReply.status = execute.getResult();
                }
                else if (execute.isRows()) {
                    unknownReply = execute;
                }
                else {
                    unknownReply = new ProtocolMessage(ProtocolMessage.COUNT);
                    unknownReply.status = -2;
                }
                array[n++] = unknownReply;
            }
        }
        return ProtocolMessage.ofBatch(array);
    }

    /**
     * Runs each parameter set's first value as direct SQL and collects update counts, turning a
     * thrown exception into an ERROR message. A non-count reply for which isUnknown is true
     * records -2. Any other non-count reply stops the batch and cuts the array to the counts
     * gathered so far, so if the second of three statements returns rows, the result holds one
     * count.
     */
    private final ProtocolMessage executeBatchCounts(final ProtocolMessage protocolMessage) {
        int[] array = new int[protocolMessage.getSize()];
        int n = 0;
        for (ParamSet paramSet = protocolMessage.params; paramSet != null; paramSet = paramSet.next) {
            final String s = (String)paramSet.values[0];
            ProtocolMessage execute;
            try {
                execute = this.directExecutor.execute(s);
            }
            catch (Throwable t) {
                execute = new ProtocolMessage(ProtocolMessage.ERROR);
            }
            if (execute.type == ProtocolMessage.COUNT) {
                array[n++] = execute.status;
            }
            else {
                if (!execute.isUnknown()) {
                    array = ArrayUtil.copyRange(array, 0, n);
                    break;
                }
                array[n++] = -2;
            }
        }
        return new ProtocolMessage(ProtocolMessage.BATCH_COUNTS, array, 0);
    }

    /**
     * A missing statement id answers error code 203; otherwise the statement runs with the
     * message's parameters.
     */
    private final ProtocolMessage executeWithParams(final ProtocolMessage protocolMessage) {
        final int statementId = protocolMessage.getStatementId();
        final CompiledStatement lookup = this.statementCache.lookup(this, statementId, false);
        if (lookup == null) {
            return new ProtocolMessage(ErrorFactory.create(203, (String)null), null);
        }
        return this.executeStatement(lookup, protocolMessage.getParams());
    }

    /**
     * Looks the id up with the flag set to true, unlike the execute path, and returns the next
     * chunk from the prepared executor.
     */
    private final ProtocolMessage fetchChunk(final ProtocolMessage protocolMessage) {
        final int statementId = protocolMessage.getStatementId();
        final CompiledStatement lookup = this.statementCache.lookup(this, statementId, true);
        if (lookup == null) {
            return new ProtocolMessage(ErrorFactory.create(203, (String)null), null);
        }
        return this.preparedExecutor.fetch(lookup);
    }

    private final ProtocolMessage executeStatement(final CompiledStatement compiledStatement, final Object[] array) {
        return this.runStatement(compiledStatement, array);
    }

    /**
     * Date, time and timestamp share one clock reading per request id. The first of them called in
     * a request reads the clock and clears the other two, and later calls in that request derive
     * from the same millis. Two calls in one request therefore return the same value, and a new
     * request sees a new time.
     */
    final Date getCachedDate() {
        if (this.timeCacheRequest != this.currentTxId) {
            this.timeCacheRequest = this.currentTxId;
            this.timeCacheMillis = System.currentTimeMillis();
            this.cachedDate = TimeUtil.toDate(this.timeCacheMillis);
            this.cachedTime = null;
            this.cachedTimestamp = null;
        }
        else if (this.cachedDate == null) {
            this.cachedDate = TimeUtil.toDate(this.timeCacheMillis);
        }
        return this.cachedDate;
    }

    /**
     * Same per-request rule as getCachedDate, with the Time built from TimeUtil.toTime of the
     * shared millis.
     */
    final Time getCachedTime() {
        if (this.timeCacheRequest != this.currentTxId) {
            this.timeCacheRequest = this.currentTxId;
            this.timeCacheMillis = System.currentTimeMillis();
            this.cachedDate = null;
            this.cachedTime = new Time(TimeUtil.toTime(this.timeCacheMillis));
            this.cachedTimestamp = null;
        }
        else if (this.cachedTime == null) {
            this.cachedTime = new Time(TimeUtil.toTime(this.timeCacheMillis));
        }
        return this.cachedTime;
    }

    /**
     * Same per-request rule; nanoseconds are set to 0 on every call, on the shared instance that
     * each caller receives.
     */
    final Timestamp getCachedTimestamp() {
        if (this.timeCacheRequest != this.currentTxId) {
            this.timeCacheRequest = this.currentTxId;
            this.timeCacheMillis = System.currentTimeMillis();
            this.cachedDate = null;
            this.cachedTime = null;
            this.cachedTimestamp = TimeUtil.toTimestamp(this.timeCacheMillis);
        }
        else if (this.cachedTimestamp == null) {
            this.cachedTimestamp = TimeUtil.toTimestamp(this.timeCacheMillis);
        }
        this.cachedTimestamp.setNanos(0);
        return this.cachedTimestamp;
    }

    /**
     * Reply values in order are the location, connection name, session id, isolation level,
     * auto-commit, restricted and read-only flags, with all but the first two wrapped by
     * NumberFactory.of.
     */
    final ProtocolMessage getDatabaseInfo() {
        final ProtocolMessage emptyReply = ProtocolMessage.emptyReply();
        emptyReply.setValues(new Object[] { this.environment.getLocation(), this.getConnectionInfoName(), NumberFactory.of(this.sessionId), NumberFactory.of(this.transactionIsolation), NumberFactory.of(this.autoCommit), NumberFactory.of(this.environment.restricted), NumberFactory.of(this.readOnly) });
        return emptyReply;
    }

    /**
     * Walks the settings array by position, applying only index 4 (auto-commit) and index 6
     * (read-only) and skipping null entries. The first SchemaException stops the loop and is
     * returned as an error reply, leaving later entries unapplied: with both set and auto-commit
     * failing, read-only is not changed.
     */
    final ProtocolMessage applySettings(final ProtocolMessage protocolMessage) {
        final Object[] values = protocolMessage.params.values;
        for (int i = 0; i < values.length; ++i) {
            if (values[i] != null) {
                try {
                    switch (i) {
                        case 4: {
                            this.applyAutoCommit((boolean)values[i]);
                            break;
                        }
                        case 6: {
                            this.setReadOnly((boolean)values[i]);
                            break;
                        }
                    }
                }
                catch (SchemaException ex) {
                    return new ProtocolMessage(ex, null);
                }
            }
        }
        return this.okReply;
    }

    /**
     * Built from the environment location, so it is only usable before close, after which
     * environment is null.
     */
    public String getJdbcUrl() {
        return "jdbc:hsqldb:" + this.environment.getLocation();
    }

    final boolean isSchemaLocked() {
        return this.schemaLocked;
    }

    final boolean isSchemaFlag() {
        return this.schemaFlag;
    }

    final boolean hasSavedSchema() {
        return this.savedSchema != null;
    }

    /**
     * When the schema is not locked, the current schema is saved for restoreSchema before
     * switching; when locked, the switch happens without saving. Two unlocked changes in a row
     * save the schema in effect before the second change, not the first.
     */
    final void changeSchema(final String s) throws SchemaException {
        if (this.schemaLocked) {
            this.setSchema(s);
        }
        else {
            this.savedSchema = this.currentSchema;
            this.setSchema(s);
        }
    }

    /**
     * Does nothing when no schema is saved. Otherwise the saved schema becomes current and is
     * cleared, then SET SCHEMA with its name is sent, and a failure of that send is not caught
     * here.
     */
    final void restoreSchema() throws SchemaException {
        if (this.savedSchema == null) {
            return;
        }
        this.currentSchema = this.savedSchema;
        this.savedSchema = null;
        this.environment.checkpoints.execute(this, "SET SCHEMA " + this.currentSchema.schemaName);
    }

    /**
     * Replaces the current schema with the environment's lookup result without saving the previous
     * one.
     */
    public void setSchema(final String s) throws SchemaException {
        this.currentSchema = this.environment.schemas.lookup(s);
    }

    /**
     * A null name means the current schema.
     */
    final SchemaRef lookupSchema(final String s) throws SchemaException {
        return (s == null) ? this.currentSchema : this.environment.schemas.lookup(s);
    }

    /**
     * A null name gives the current schema's display name; any other name is resolved by the
     * environment.
     */
    public String getSchemaName(final String s) throws SchemaException {
        return (s == null) ? this.currentSchema.displayName : this.environment.schemas.getNameOf(s);
    }

    /**
     * Raises error code 227 when the environment reports the resolved schema unavailable.
     */
    final SchemaRef requireSchema(final String s) throws SchemaException {
        final SchemaRef lookupSchema = this.lookupSchema(s);
        if (this.environment.schemas.isUnavailable(lookupSchema)) {
            throw ErrorFactory.createCode(227);
        }
        return lookupSchema;
    }

    public String getRequiredSchemaName(final String s) throws SchemaException {
        return this.requireSchema(s).displayName;
    }

    /**
     * b true selects the secondary cache and false the primary, and a cache not yet created yields
     * null. Keys are hash codes, so two SchemaRefs with equal hash codes read and overwrite the
     * same entry.
     */
    final CachedResult getCachedResult(final SchemaRef schemaRef, final boolean b) {
        if (b) {
            if (this.secondaryCache == null) {
                return null;
            }
            return (CachedResult)this.secondaryCache.get(schemaRef.hashCode());
        }
        else {
            if (this.primaryCache == null) {
                return null;
            }
            return (CachedResult)this.primaryCache.get(schemaRef.hashCode());
        }
    }

    /**
     * A cache is created only for a non-null value; putting null into a cache that does not exist
     * yet does nothing.
     */
    final void putCachedResult(final SchemaRef schemaRef, final boolean b, final CachedResult cachedResult) {
        if (b) {
            if (this.secondaryCache == null) {
                if (cachedResult == null) {
                    return;
                }
                this.secondaryCache = new IntKeyCache();
            }
            this.secondaryCache.put(schemaRef.hashCode(), cachedResult);
        }
        else {
            if (this.primaryCache == null) {
                if (cachedResult == null) {
                    return;
                }
                this.primaryCache = new IntKeyCache();
            }
            this.primaryCache.put(schemaRef.hashCode(), cachedResult);
        }
    }

    /**
     * Removing from a cache that was never created is a no-op.
     */
    final void removeCachedResult(final SchemaRef schemaRef, final boolean b) {
        if (b) {
            if (this.secondaryCache != null) {
                this.secondaryCache.remove(schemaRef.hashCode());
            }
        }
        else if (this.primaryCache != null) {
            this.primaryCache.remove(schemaRef.hashCode());
        }
    }

    final void clearPrimaryCache() {
        if (this.primaryCache != null) {
            this.primaryCache.clear();
        }
    }

    final void clearSecondaryCache() {
        if (this.secondaryCache != null) {
            this.secondaryCache.clear();
        }
    }

    /**
     * Warnings are held until the next reply drains them.
     */
    public void addWarning(final SchemaException ex) {
        if (this.warnings == null) {
            this.warnings = new BundleList(true);
        }
        this.warnings.add(ex);
    }

    /**
     * Returns the shared empty array when there is nothing to report; otherwise it copies the
     * warnings out and clears them, so each warning is sent once.
     */
    public SchemaException[] drainWarnings() {
        if (this.warnings == null || this.warnings.size() == 0) {
            return CloudSession.noErrors;
        }
        final SchemaException[] array = new SchemaException[this.warnings.size()];
        this.warnings.toArray(array);
        this.warnings.clear();
        return array;
    }

    public int getDefaultFetchSize() throws SchemaException {
        return this.defaultFetchSize;
    }

    /**
     * Stores the value the adapter's getResultAt returns for n, not n itself, under the
     * environment lock.
     */
    public void setDefaultFetchSize(final int n) throws SchemaException {
        synchronized (this.environment) {
            this.defaultFetchSize = this.getAdapter().getResultAt(n);
        }
    }

    public int getDefaultChunkSize() throws SchemaException {
        return this.defaultChunkSize;
    }

    public void setDefaultChunkSize(final int defaultChunkSize) throws SchemaException {
        this.defaultChunkSize = defaultChunkSize;
    }

    /**
     * Reads the product name from the native metadata of the adapter at index 0.
     */
    public String getServerVersion() throws SchemaException {
        return this.adapter.getTableAt(0).getMetadata().getDatabase().getNativeMetadata().getProductName();
    }

    /**
     * Runs its body once for the class. The explicit path is used if given; otherwise s2 with
     * .logging.properties appended is tried, so s2 "sales" gives sales.logging.properties. If that
     * file is missing, ddlogging.properties in the working directory is tried. When neither exists
     * nothing is read, yet the flag is still set, so later calls do not look again.
     */
    public static synchronized void initLogging(final String s, final String s2) {
        if (!CloudSession.loggingConfigured) {
            String string = s;
            if (string == null || string.length() == 0) {
                string = s2 + ".logging.properties";
            }
            File file = new File(string);
            boolean b = file.exists();
            if (!b) {
                file = new File("ddlogging.properties");
                b = file.exists();
            }
            if (b) {
                CloudSession.loggingConfigPath = file.getAbsolutePath();
                final LogManager logManager = LogManager.getLogManager();
                try {
                    // The stream is closed in finally even when readConfiguration throws; read
                    // failures are logged at CONFIG level and end the attempt.
                    final FileInputStream fileInputStream = new FileInputStream(file);
                    try {
                        logManager.readConfiguration(fileInputStream);
                    }
                    finally {
                        fileInputStream.close();
                    }
                }
                catch (FileNotFoundException ex) {
                    logLoggingFailure(file, ex);
                }
                catch (SecurityException ex2) {
                    logLoggingFailure(file, ex2);
                }
                catch (IOException ex3) {
                    logLoggingFailure(file, ex3);
                }
            }
            CloudSession.loggingConfigured = true;
        }
    }

    private static void logLoggingFailure(final File file, final Exception ex) {
        Logger.getLogger("datadirect.cloud.sql").config("Failed to initialize logging from file: " + file.getAbsolutePath() + " Exception message: " + ex.getMessage());
    }

    /**
     * Returns only the final name element of the path that FileUtil.toFile builds.
     */
    public static String getBaseName(final String s) {
        return FileUtil.toFile(s).getName();
    }

    /**
     * Opens a session from a connect message and answers with a connect acknowledgement; any
     * throwable along the way becomes an error reply instead. The request and reply are logged at
     * FINER, with full detail at FINEST.
     */
    static ProtocolMessage openSession(final Logger logger, final com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory adapterFactory, final ProtocolMessage protocolMessage) throws SchemaException {
        if (logger.isLoggable(Level.FINER)) {
            final StringBuilder sb = new StringBuilder();
            sb.append("REQUEST = ");
            protocolMessage.appendTo(sb, logger.isLoggable(Level.FINEST));
            LogUtil.log(Level.FINER, logger, sb.toString());
        }
        ProtocolMessage protocolMessage2;
        try {
            final String sql = protocolMessage.getSql();
            // Properties are parsed from the message's property string, and the message's SQL
            // field is appended to cloudconnectionstring after a semicolon, so "a=1" and "b=2"
            // give "a=1;b=2".
            final PersistentProperties persistentProperties = new PersistentProperties(PropertyStringParser.parse(protocolMessage.getProperties(), adapterFactory));
            final String string = persistentProperties.getString("cloudconnectionstring");
            persistentProperties.setString("cloudconnectionstring", string + ";" + sql);
            final String optional = persistentProperties.getOptional("cloudpersistenceid", null);
            String s;
            // A non-empty cloudpersistenceid selects the jdbc: scheme; otherwise file: is used.
            if (optional != null && optional.length() > 0) {
                s = "jdbc:";
            }
            else {
                s = "file:";
            }
            final String string2 = persistentProperties.getString("cloudclienttimezone");
            final String string3 = persistentProperties.getString("cloudappworkarounds");
            CloudSession open = null;
            try {
                open = ConnectionFactory.open(s, protocolMessage.name, persistentProperties);
            }
            catch (SchemaException ex) {
                // a relative database path that cannot be opened is retried under the data directory
                if (ex.getErrorCode() == -273 && !FileUtil.toFile(protocolMessage.name).isAbsolute()) {
                    final File dataDir = dataDir();
                    if (dataDir != null) {
                        final String path = FileUtil.resolve(dataDir, protocolMessage.name).getPath();
                        try {
                            // If the retry also fails, the original exception is thrown, not the
                            // retry's; on success, a warning with code 274 and the resolved path
                            // is queued for the connect reply.
                            open = ConnectionFactory.open("file:", path, persistentProperties);
                        }
                        catch (Throwable t) {
                            throw ex;
                        }
                        open.addWarning(ErrorFactory.createWithArgs(274, new Object[] { path }));
                    }
                }
                // Any other open failure, or a missing data directory, rethrows the original
                // exception.
                if (open == null) {
                    throw ex;
                }
            }
            // The client calendar uses the JVM default zone unless cloudclienttimezone is set, and
            // TimeZone.getTimeZone gives GMT for an ID it does not recognise.
            open.clientCalendar = new GregorianCalendar();
            if (string2 != null) {
                final TimeZone timeZone = TimeZone.getTimeZone(string2);
                open.clientCalendar.setTimeZone(timeZone);
            }
            // cloudappworkarounds must be a decimal integer, or the connect fails with an HY000
            // error; when absent, it is 0.
            if (string3 != null) {
                try {
                    open.appWorkarounds = Integer.parseInt(string3);
                }
                catch (NumberFormatException ex2) {
                    throw new SchemaException("App Workarounds is invalid", "HY000", 0);
                }
            }
            else {
                open.appWorkarounds = 0;
            }
            // Read-only is set when the message's auto-commit field is 1, and the message's fetch
            // size and max rows become the session's chunk and fetch defaults.
            open.setReadOnly(protocolMessage.getAutoCommit() == 1);
            open.setDefaultChunkSize(protocolMessage.getFetchSize());
            open.setDefaultFetchSize(protocolMessage.getMaxRows());
            // The acknowledgement carries the environment flags in its requestId field, the
            // session id, warnings such as the retry warning and the product name as server
            // version. Its name joins buildId and the metadata schema name with a dot.
            protocolMessage2 = new ProtocolMessage(ProtocolMessage.CONNECT_ACK);
            protocolMessage2.requestId = open.environment.getFlags();
            protocolMessage2.connectionId = open.getSessionId();
            protocolMessage2.errors = open.drainWarnings();
            protocolMessage2.status = ProtocolMessage.RESULT_OK;
            protocolMessage2.serverVersion = open.getServerVersion();
            final NativeMetadata serverMetadata = open.getServerMetadata();
            protocolMessage2.productName = serverMetadata.getCatalogName();
            protocolMessage2.name = CloudSession.buildId + "." + serverMetadata.getSchemaName();
            protocolMessage2.setMode(open.isReadOnly() ? 1 : 0);
        }
        catch (Throwable t2) {
            protocolMessage2 = new ProtocolMessage(t2, null);
        }
        if (logger.isLoggable(Level.FINER)) {
            final StringBuilder sb2 = new StringBuilder();
            sb2.append("REPLY = ");
            protocolMessage2.appendTo(sb2, logger.isLoggable(Level.FINEST));
            LogUtil.log(Level.FINER, logger, sb2.toString());
        }
        return protocolMessage2;
    }

    /**
     * Tries the APPDATA environment variable, then the user.home property, taking the first that
     * names an existing directory, and appends a fixed subpath, creating it if needed. A result is
     * cached only when the final path is a directory; otherwise null is returned and the next call
     * tries again. mkdirs failures are ignored and caught by the isDirectory check.
     */
    static synchronized File dataDir() {
        if (CloudSession.dataDirectory == null) {
            File file = null;
            final String environmentVariable = System.getenv("APPDATA");
            if (environmentVariable != null && environmentVariable.length() > 0) {
                file = FileUtil.toFile(environmentVariable);
                if (!file.isDirectory()) {
                    file = null;
                }
            }
            if (file == null) {
                final String property = System.getProperty("user.home");
                if (property != null && property.length() > 0) {
                    file = FileUtil.toFile(property);
                    if (!file.isDirectory()) {
                        file = null;
                    }
                }
            }
            if (file != null) {
                CloudSession.dataDirectory = new File(file, "Progress/Connect DataDirect/1");
                if (!CloudSession.dataDirectory.exists()) {
                    try {
                        CloudSession.dataDirectory.mkdirs();
                    }
                    catch (Exception ex) {}
                }
                if (!CloudSession.dataDirectory.isDirectory()) {
                    CloudSession.dataDirectory = null;
                }
            }
        }
        return CloudSession.dataDirectory;
    }

    /**
     * Follows the same metadata chain as getServerVersion, from the adapter at index 0.
     */
    final NativeMetadata getServerMetadata() {
        return this.adapter.getTableAt(0).getMetadata().getDatabase().getNativeMetadata();
    }

    static {
        CloudSession.revision = "$Revision$";
        emptyChars = new char[0];
        noErrors = new SchemaException[0];
        try {
            // buildId falls back to "????" when cloud.properties, loaded relative to the
            // CloudDriver class, lacks the key or cannot be loaded.
            final PropertiesLoader propertiesLoader = new PropertiesLoader(new CloudDriver().getClass(), "cloud.properties");
            final Properties load = propertiesLoader.load();
            CloudSession.buildId = load.getProperty("buildid", "????");
        }
        catch (MessageException ex) {
            CloudSession.buildId = "????";
        }
        currentSession = new ThreadLocal<CloudSession>();
    }
}
