/*
 * Opens, runs and shuts down a single database instance. The constructor works out its identity,
 * logger and persistence mode from the URL type and properties. open() and reopen() choose a
 * persistence store, build the catalog, rights, session and LOB components in a fixed order, and
 * move the state from shutdown through opening to online. close() takes them apart again step by
 * step. The two connect methods authenticate users against the grant store and apply limits for
 * each connection. The volatile state field is shared by all of these and by the feature checks,
 * which refuse work only while the database is online. Two nested runnables run on the registry
 * timer: a one-shot background task and a sweep over registered sessions every second.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AdapterContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.dbinfo.DbInfo;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.ColumnMap;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.CloudDbFileStore;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.ExecutionListener;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.FilePersistence;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.FileStore;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.LoggerRegistry;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.MemoryStore;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.ResourceStore;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.RowList;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.TaskUtil;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.map.MapKeys;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.HsqlProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.LobStore;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.PersistenceConfig;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.PersistenceLayer;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.PersistenceTimer;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rights.GrantSet;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rights.GrantStore;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rights.RightsCache;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.AbstractStringComparator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyResolver;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Holds the state and shared components of one database. Most components are null until reopen()
 * builds them, and clearStructures() sets them back to null on shutdown.
 */
public class Database extends ClientSession {

    int databaseId;
    String alias;
    DatabaseURLType urlType;
    /**
     * Used as the lock target and in the URL key. The parent directory is taken from this path
     * rather than from path.
     */
    private final String canonicalPath;
    private final String path;
    public AbstractStringComparator comparator;
    public DbInfo dbInfo;
    final String dbUrl;
    final String parentPath;
    final String simpleName;
    private FilePersistence persistence;
    private int persistenceId;
    private String persistenceIdText;
    /**
     * Either "dsid_" plus the cloud persistence id, or the simple file name when there is no id.
     * It names both the logger and the meta database.
     */
    private final String identity;
    private String location;
    /**
     * Holds one of the STATE_ values. It is volatile because the feature checks and getState()
     * read it without holding the monitor that open and close hold.
     */
    private volatile int state;
    boolean readOnly;
    private boolean memoryMode;
    private boolean resourceMode;
    public boolean optionA;
    public boolean optionB;
    public boolean optionC;
    public boolean optionD;
    public boolean optionE;
    public boolean optionF;
    public boolean optionG;
    public boolean optionH;
    public boolean optionI;
    public boolean optionJ;
    public boolean optionK;
    public boolean optionL;
    public boolean optionM;
    public int optionN;
    public boolean optionO;
    public boolean optionP;
    public boolean optionQ;
    public boolean optionR;
    public boolean optionS;
    public boolean optionT;
    public boolean optionU;
    public boolean optionV;
    public int recoverMode;
    private boolean optionW;
    public PersistenceConfig persistenceConfig;
    private final boolean shutdownOnClose;
    int callCount;
    /** The isolation level new sessions start with: read committed. */
    public int defaultIsolation = 2;
    private boolean lowerCaseIdentifiers;
    public GrantStore grantStore;
    public RightsCache rightsCache;
    public SessionManager sessionManager;
    public DatabaseHelper sessionListener;
    public int mode;
    public boolean strict;
    public Identifiers identifiers;
    public LobStore lobStore;
    public ConnectionTask connectionTask;
    public SessionReaper sessionReaper;
    QueryResult resultType;
    public static final int STATE_ONLINE = 1;
    public static final int STATE_OPENING = 2;
    public static final int STATE_CLOSING = 3;
    public static final int STATE_SHUTDOWN = 4;
    public static final int CLOSE_NORMAL = 1;
    public static final int CLOSE_IMMEDIATELY = 2;
    public static final int CLOSE_COMPACT = 3;
    public static final int CLOSE_MODE_4 = 4;
    public static final int FEATURE_1 = 1;
    public static final int FEATURE_2 = 2;
    public static final int FEATURE_4 = 4;
    public static final int FEATURE_8 = 8;
    public static final int FEATURE_16 = 16;
    public static final int FEATURE_32 = 32;
    public static final int FEATURE_64 = 64;
    public static final int FEATURE_128 = 128;
    public static final int FEATURE_256 = 256;
    /**
     * A bitmask built from the FEATURE_ bits. isFeatureEnabled tests a bit of this mask, so a set
     * bit makes the checks below throw while the database is online.
     */
    int disabledFeatures;
    /**
     * Multiplier that turns the result memory setting from megabytes into bytes. connect uses the
     * same literal value.
     */
    static final int MEGABYTE = 1048576;
    static final long MAX_RESULT_MEMORY_SIZE = 8796093022207L;
    static final int KILOBYTE = 1024;
    /**
     * Upper bound, in kilobytes, for cloudfetchmemorysize. Times 1024 it gives 2147482624, which
     * is still below Integer.MAX_VALUE.
     */
    static final int MAX_FETCH_MEMORY_SIZE = 2097151;

    /**
     * Only records settings and takes no lock or store. The state starts at shutdown, so the first
     * open() goes on to reopen().
     */
    Database(final DatabaseURLType urlType, final String path, final String canonicalPath, final String dbUrl, final HsqlProperties props, final String location) {
        this.optionA = false;
        this.optionB = false;
        this.optionC = true;
        this.optionD = false;
        this.optionE = true;
        this.optionF = true;
        this.optionG = true;
        this.optionH = true;
        this.optionI = true;
        this.optionJ = true;
        this.optionK = true;
        this.optionL = true;
        this.optionM = true;
        this.optionN = 0;
        this.optionO = true;
        this.optionP = false;
        this.optionQ = false;
        this.optionR = false;
        this.optionS = false;
        this.optionT = false;
        this.optionU = false;
        this.optionV = false;
        this.recoverMode = 0;
        this.optionW = true;
        this.lowerCaseIdentifiers = false;
        this.mode = 2;
        this.strict = true;
        this.resultType = QueryResult.DEFAULT;
        this.setState(4);
        this.urlType = urlType;
        this.path = path;
        this.canonicalPath = canonicalPath;
        this.props = props;
        this.dbUrl = dbUrl;
        this.location = location;
        // The parent is taken from the canonical path and the simple name from the given path. For
        // "/data/db/test" the parent is "/data/db" and the simple name is "test".
        this.parentPath = new File(canonicalPath).getParent();
        this.simpleName = new File(path).getName();
        // Only JDBC-style URLs carry a persistence id. For any other URL type persistenceIdText
        // stays null, and the identity falls back to the simple name.
        if (this.urlType == DatabaseURLType.S_JDBC) {
            this.persistenceIdText = this.props.getProperty("cloudpersistenceid", null);
        }
        this.identity = (this.persistenceIdText != null) ? ("dsid_" + this.persistenceIdText) : this.simpleName;
        this.logger = Logger.getLogger("datadirect.cloud.sql." + this.identity);
        // A resource URL also counts as memory mode, so close() forces mode 1 and reopen() takes
        // no lock for it.
        if (this.urlType == DatabaseURLType.S_RES) {
            this.resourceMode = true;
            this.memoryMode = true;
        }
        this.persistenceLayer = new PersistenceLayer(this);
        // When this is true, closeIfIdle() shuts the whole database down once its last session is
        // gone, instead of only flushing.
        this.shutdownOnClose = this.props.isPropertyTrue("shutdown");
        this.recoverMode = this.props.getIntProperty("recover", 0);
    }

    /**
     * Synchronized so that two callers cannot both see the shutdown state and build the structures
     * twice. Once the database is online or opening, the call does nothing.
     */
    synchronized void open() {
        if (!this.isShutdown()) {
            return;
        }
        this.reopen();
    }

    /**
     * Rebuilds every component from the properties and leaves the database online. It is not
     * synchronized itself; it relies on open() or close() holding the monitor. Any failure undoes
     * what was built and unregisters the database.
     */
    void reopen() {
        int i = 0;
        this.setState(2);
        Boolean useLock = null;
        try {
            String applicationPath = PropertyResolver.getPersistenceMode(this.props.getProperties());
            String disableFeatures = this.props.getProperty("clouddisablefeatures");
            // An empty or missing setting gives -1, and so does an explicit "-1". Either way the
            // mask comes from the adapter's default properties, which default to 64 when the
            // adapter sets nothing.
            this.disabledFeatures = (StringUtils.isEmpty(disableFeatures) ? -1 : StringUtils.parseInt(disableFeatures));
            if (this.disabledFeatures == -1) {
                AbstractDriver driver = MetaDatabase.findFactory(this.props.getProperty("cloudadapter"));
                final HsqlProperties defaults = new HsqlProperties();
                driver.setDefaultDatabaseProperties(defaults);
                this.disabledFeatures = defaults.getIntProperty("clouddisablefeatures", 64);
            }
            // The id text read in the constructor must parse as an int. "42" gives 42. A value
            // that does not parse becomes error 458, "Invalid Persistence ID".
            if (this.urlType == DatabaseURLType.S_JDBC) {
                try {
                    this.persistenceId = Integer.parseInt(this.persistenceIdText);
                } catch (NumberFormatException cause) {
                    throw SqlErrors.causedBy(cause, 458, "Invalid Persistence ID");
                }
                String persistenceInfo = this.props.getProperty("cloudpersistenceinfo");
                // One pair of enclosing parentheses is stripped, so "(a=b)" becomes "a=b". A value
                // with only one of the two brackets is left as it is.
                if (persistenceInfo.charAt(0) == '(' && persistenceInfo.charAt(persistenceInfo.length() - 1) == ')') {
                    persistenceInfo = persistenceInfo.substring(1, persistenceInfo.length() - 1);
                }
                // The "Session" persistence mode always uses an in-memory store, whatever the URL
                // type. For other URL types, resource mode chooses the resource store and
                // everything else uses the file store.
                if ("Session".equalsIgnoreCase(applicationPath)) {
                    this.persistence = MemoryStore.create();
                }
                else {
                    this.persistence = new CloudDbFileStore(this, persistenceInfo, this.persistenceId);
                }
            }
            else if ("Session".equalsIgnoreCase(applicationPath)) {
                this.persistence = MemoryStore.create();
            }
            else if (this.resourceMode) {
                this.persistence = ResourceStore.getInstance();
            }
            else {
                this.persistence = FileStore.getInstance();
            }
            final String metaDatabaseName = this.props.getProperty("cloudadapter");
            this.metaDatabase = new MetaDatabase(metaDatabaseName, this.identity, this.path);
            // The adapter context from opening the meta database is kept for the session manager
            // built below. Each connect opens another context for its own session.
            final AdapterContext open = this.metaDatabase.open(this.props, this);
            this.lobStore = new LobStore(this);
            this.names = new Names(this);
            this.rightsCache = new RightsCache(this);
            this.grantStore = new GrantStore(this);
            this.identifiers = new Identifiers(this);
            this.persistenceTimer = new PersistenceTimer(this);
            this.optionW = true;
            this.sessionManager = new SessionManager(this, open);
            this.comparator = AbstractStringComparator.getDefault();
            this.dbInfo = DbInfo.create(this);
            this.sessionListener = new DatabaseHelperImpl(this);
            // The LOB schema and the identifier catalog must exist before the system session is
            // registered. The system session must exist before the adapter's internal procedures
            // are loaded into it.
            this.lobStore.createSchema();
            final String lobSchema = this.isLowerCaseIdentifiers() ? "system_lobs" : "SYSTEM_LOBS";
            this.sessionManager.getLobSession().setSchema(lobSchema);
            this.identifiers.initialise();
            this.identifiers.initialiseObjects();
            final Session systemSession = this.sessionManager.getSystemSession();
            this.identifiers.registerSession(systemSession);
            MetaDatabase.findFactory(metaDatabaseName).loadInternalProcedures(this, systemSession);
            // The persistence store is handed to the layer only after the catalog is built.
            // lobStore.open() and the lock-file lookup come after this, so they see the chosen
            // store.
            this.persistenceLayer.setPersistence(this.persistence);
            this.lobStore.open();
            // The lock is used only for a database that is not in memory and whose
            // hsqldb.lock_file property is "true". It stays null if an earlier step throws, and
            // then the finally block does not release the lock.
            useLock = !this.isMemoryMode() && this.persistenceLayer.getProperty("hsqldb.lock_file").equalsIgnoreCase("true");
            // A new database gets the clouduser property (default "SA") as a user with an empty
            // password. It gets default objects only when bit 1 of the disabled-feature mask is
            // clear. The new flag is then cleared so this runs once.
            if (this.persistenceLayer.newDatabase) {
                final String property = this.props.getProperty("clouduser", "SA");
                this.grantStore.addUser(property, "");
                if (!this.isFeatureEnabled(1)) {
                    this.identifiers.createDefaults();
                }
                this.persistenceLayer.setNewDatabase(false);
            }
            this.dbInfo.setReady(true);
            this.connectionTask = new ConnectionTask();
            this.sessionReaper = new SessionReaper();
        }
        catch (Throwable t) {
            this.persistenceLayer.close(1);
            this.persistenceLayer.releaseLock();
            this.setState(4);
            this.clearStructures();
            DatabaseRegistry.removeDatabase(this);
            if (!(t instanceof SqlException)) {
                t = SqlErrors.wrap(458, t);
            }
            this.persistenceLayer.logSevereEvent("could not reopen database", t);
            throw (SqlException)t;
        }
        finally {
            // The lock is released after a successful open as well, so a running database does not
            // hold it. close() takes it again only for the time of shutdown.
            if (useLock != null && useLock) {
                this.persistenceLayer.releaseLock();
            }
        }
        this.setState(1);
    }

    public boolean isLowerCaseIdentifiers() {
        return this.lowerCaseIdentifiers;
    }

    public void setLowerCaseIdentifiers(final int i) {
        // Only the value 1 turns lower-case identifiers on. Any other value turns them off.
        this.lowerCaseIdentifiers = (i == 1);
    }

    /**
     * Stops the identifier catalog and both timer tasks before it drops the references, so no
     * scheduled run is left holding the old components. The null checks let it run safely after a
     * partial open.
     */
    void clearStructures() {
        if (this.identifiers != null) {
            this.identifiers.release();
        }
        if (this.connectionTask != null) {
            this.connectionTask.stop();
        }
        if (this.sessionReaper != null) {
            this.sessionReaper.stop();
        }
        this.lobStore = null;
        this.rightsCache = null;
        this.grantStore = null;
        this.names = null;
        this.identifiers = null;
        this.sessionManager = null;
        this.dbInfo = null;
        this.connectionTask = null;
        this.sessionReaper = null;
    }

    public MetaDatabase getMetaDatabase() {
        return this.metaDatabase;
    }

    public FilePersistence getPersistence() {
        return this.persistence;
    }

    public int getPersistenceId() {
        return this.persistenceId;
    }

    public String getIdentity() {
        return this.identity;
    }

    public String getSimpleName() {
        return this.simpleName;
    }

    public String getLocation() {
        return this.location;
    }

    public String getParentPath() {
        return this.parentPath;
    }

    public int getDatabaseId() {
        return this.databaseId;
    }

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    public DatabaseURLType getUrlType() {
        return this.urlType;
    }

    public String getPath() {
        return this.path;
    }

    /** The schema new sessions start in. */
    public Names.NameSpace getDefaultNameSpace() {
        return this.identifiers.getDefaultSchema();
    }

    public Names.NameSpace getNameSpace() {
        return this.names.getNameSpace();
    }

    public PersistenceConfig getPersistenceConfig() {
        return this.persistenceConfig;
    }

    public SessionManager getSessionManager() {
        return this.sessionManager;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * Shutdown is state 4 (STATE_SHUTDOWN). The opening and closing states count as not shut down,
     * so open() leaves them alone.
     */
    boolean isShutdown() {
        return this.state == 4;
    }

    /**
     * Any spelling of "sa" is normalised to upper case before authentication. Every other user
     * name goes through unchanged. The session is created with the database read-only flag and -1
     * result rows.
     */
    synchronized Session connect(final String user, final String password, final String timeZone, final int flags, final HsqlProperties properties) {
        String lowerCase = user;
        if (user.equalsIgnoreCase("SA")) {
            lowerCase = "SA";
        }
        final AdapterContext open = this.metaDatabase.open(properties, this);
        final GrantSet grants = this.grantStore.authenticate(lowerCase, password);
        final SessionManager sessionManager = this.sessionManager;
        final boolean readOnly = this.readOnly;
        final boolean flag = true;
        final String s = timeZone;
        final int n = flags;
        final AdapterContext adapterContext = open;
        final int resultRows = -1;
        return sessionManager.newSession(this, grants, readOnly, flag, s, n, adapterContext, resultRows);
    }

    /**
     * Reads user, password and time zone from the connection properties, authenticates, creates
     * the session and then sets its schema and memory limits.
     */
    synchronized Session connect(final HsqlProperties props, final int flags) {
        final String clouduser = props.getProperty("clouduser");
        final String property = props.getProperty("cloudpassword");
        final String property2 = props.getProperty("cloudclienttimezone");
        int n = -1;
        final String property3 = props.getProperty("cloudresultmemoryrows");
        // A result row setting that does not parse as an int is ignored, and -1 is passed on as
        // before.
        if (property3 != null) {
            try {
                n = Integer.parseInt(property3);
            }
            catch (NumberFormatException ex) {}
        }
        final AdapterContext open = this.metaDatabase.open(props, this);
        final GrantSet grants = this.grantStore.authenticate(clouduser, property);
        final Session session = this.sessionManager.newSession(this, grants, this.readOnly, true, property2, flags, open, n);
        // If no default schema is given, the meta database supplies one for the user. A given name
        // is used exactly as written when a schema of that name exists. Otherwise it is
        // case-folded to match the identifier mode, so "sales" becomes "SALES" when lower-case
        // identifiers are off.
        String s = props.getProperty("clouddefaultschema");
        if (null == s) {
            s = this.metaDatabase.getDefaultSchemaName(clouduser);
        }
        else if (this.identifiers.findSchema(s) == null) {
            s = (this.isLowerCaseIdentifiers() ? s.toLowerCase() : s.toUpperCase());
        }
        session.setSchema(s);
        session.pendingCount = props.getIntProperty("cloudqueryevaluationmode", 1);
        session.executeMode = props.getIntProperty("cloudasyncqueuesize", 0);
        session.resultLimit = props.getIntProperty("cloudresultmemorysize", -1);
        session.sizeLimit = props.getIntProperty("cloudfetchmemorysize", -1);
        // The result limit is given in megabytes. A negative value, as with the -1 default, means
        // a quarter of the JVM's maximum heap. A setting of 512 gives 512 * 1048576 = 536870912
        // bytes.
        if (session.resultLimit < 0L) {
            session.resultLimit = Runtime.getRuntime().maxMemory() / 4L;
        }
        else {
            if (session.resultLimit > 8796093022207L) {
                throw SqlErrors.forCode(5556);
            }
            session.resultLimit *= 1048576L;
        }
        // The fetch limit is given in kilobytes and defaults to 262144 when negative. A setting of
        // 100 gives 102400, and settings above 2097151 raise error 5556.
        if (session.sizeLimit < 0) {
            session.sizeLimit = 262144;
        }
        else {
            if (session.sizeLimit > 2097151) {
                throw SqlErrors.forCode(5556);
            }
            session.sizeLimit *= 1024;
        }
        return session;
    }

    /**
     * A read-only database is also put in memory mode, so it never takes the lock file and always
     * closes with mode 1.
     */
    public void markReadOnly() {
        this.readOnly = true;
        this.memoryMode = true;
    }

    public void enableMemoryMode() {
        this.memoryMode = true;
    }

    public boolean isMemoryMode() {
        return this.memoryMode;
    }

    public boolean isResourceMode() {
        return this.resourceMode;
    }

    public GrantStore getGrantStore() {
        return this.grantStore;
    }

    public RightsCache getRightsCache() {
        return this.rightsCache;
    }

    public void setOptionW(final boolean optionW) {
        this.optionW = optionW;
    }

    public boolean isOptionW() {
        return this.optionW;
    }

    /**
     * True when any bit of n is set in the disabled-feature mask. With the default mask 64,
     * isFeatureEnabled(64) is true and isFeatureEnabled(1) is false.
     */
    public boolean isFeatureEnabled(final int n) {
        return (this.disabledFeatures & n) != 0x0;
    }

    /**
     * Throws only when the database is online. While it is opening, for example when reopen()
     * loads internal procedures, the same operations are allowed.
     */
    void checkFeature(final String s, final int n) {
        if (this.state == 1 && this.isFeatureEnabled(n)) {
            throw PhoenixErrorFactory.notSupported(s);
        }
    }

    /**
     * Same check as checkFeature with the fixed bit 64, which is the bit the default mask sets.
     */
    void checkRestricted(final String s) {
        if (this.state == 1 && this.isFeatureEnabled(64)) {
            throw PhoenixErrorFactory.notSupported(s);
        }
    }

    /**
     * Allows the operation only while the database is not online, for example during opening.
     */
    void checkOnline(final String s) {
        if (this.state == 1) {
            throw PhoenixErrorFactory.notSupported(s);
        }
    }

    public int getCallCount() {
        return this.callCount;
    }

    public void setCallCount(final int callCount) {
        this.callCount = callCount;
    }

    public void setOptionD(final boolean optionD) {
        this.optionD = optionD;
    }

    /**
     * Also passes the value on to the name registry, so calling this before reopen() has built the
     * names throws a NullPointerException.
     */
    public void setOptionE(final boolean optionE) {
        this.optionE = optionE;
        this.names.setOption(optionE);
    }

    public void setOptionC(final boolean optionC) {
        this.optionC = optionC;
    }

    public void setOptionB(final boolean optionB) {
        this.optionB = optionB;
    }

    public void setOptionA(final boolean optionA) {
        this.optionA = optionA;
    }

    public void setOptionF(final boolean optionF) {
        this.optionF = optionF;
    }

    public void setOptionG(final boolean optionG) {
        this.optionG = optionG;
    }

    public void setOptionH(final boolean optionH) {
        this.optionH = optionH;
    }

    public void setOptionK(final boolean optionK) {
        this.optionK = optionK;
    }

    public void setOptionL(final boolean optionL) {
        this.optionL = optionL;
    }

    public void setOptionI(final boolean optionI) {
        this.optionI = optionI;
    }

    public void setOptionJ(final boolean optionJ) {
        this.optionJ = optionJ;
    }

    public void setOptionM(final boolean optionM) {
        this.optionM = optionM;
    }

    public void setOptionO(final boolean optionO) {
        this.optionO = optionO;
    }

    public void setOptionN(final int optionN) {
        this.optionN = optionN;
    }

    public void setOptionP(final boolean optionP) {
        this.optionP = optionP;
    }

    public void setOptionQ(final boolean optionQ) {
        this.optionQ = optionQ;
    }

    public void setOptionR(final boolean optionR) {
        this.optionR = optionR;
    }

    public void setOptionS(final boolean optionS) {
        this.optionS = optionS;
    }

    public void setOptionT(final boolean optionT) {
        this.optionT = optionT;
    }

    public void setOptionU(final boolean optionU) {
        this.optionU = optionU;
    }

    public void setOptionV(final boolean optionV) {
        this.optionV = optionV;
    }

    /**
     * Called when a session ends. It acts only while the database is online and no sessions
     * remain. Errors from close are dropped here, so the caller ending its session does not see
     * them.
     */
    void closeIfIdle() {
        synchronized (this) {
            if (this.sessionManager != null && this.sessionManager.isEmpty() && this.state == 1) {
                if (this.shutdownOnClose) {
                    try {
                        this.close(2);
                    }
                    catch (SqlException ex) {}
                }
                else {
                    this.persistenceLayer.flush();
                }
            }
        }
    }

    /**
     * Shuts the database down in a fixed order of traced steps. Failures are collected rather than
     * thrown, and the first one is rethrown after the monitor is released. Calling it on a
     * database that is not online does nothing.
     */
    public void close(final int closeMode) {
        final CloseTrace closeTrace = new CloseTrace(this, "close");
        closeTrace.record("initial", "dbid", this.databaseId, "path", this.path);
        synchronized (this) {
            closeTrace.record("synchronized");
            if (this.getState() != 1) {
                closeTrace.record("database offline");
                return;
            }
            closeTrace.record("database online");
            // The lock is only taken for file-based, non-memory stores whose hsqldb.lock_file
            // property is "true", the same rule reopen() uses to release it.
            final boolean useLock = !this.isMemoryMode() && this.getPersistence().isFileBased() && this.persistenceLayer.getProperty("hsqldb.lock_file").equalsIgnoreCase("true");
            closeTrace.record("start closing", "useLock", useLock, "path", this.canonicalPath);
            if (useLock) {
                if (closeTrace.step("acquireLock()", true)) {
                    try {
                        // If the lock cannot be taken, the database is unregistered and the error
                        // is rethrown at once. The state stays online and nothing else runs.
                        this.persistenceLayer.acquireLock(this.canonicalPath);
                    }
                    catch (Throwable t) {
                        closeTrace.record(t);
                        DatabaseRegistry.removeDatabase(this);
                        closeTrace.endStep();
                        closeTrace.rethrow();
                        return;
                    }
                }
                closeTrace.endStep();
            }
            // Moving to the closing state before the sessions are closed means the feature checks
            // no longer treat the database as online while it shuts down.
            if (closeTrace.step("setState(3)", false)) {
                try {
                    this.setState(3);
                }
                catch (Throwable t) {
                    closeTrace.record(t);
                }
            }
            closeTrace.endStep();
            closeTrace.record("database closing");
            if (closeTrace.step("sessionManager.closeAllSessions()", false)) {
                try {
                    this.sessionManager.closeAllSessions();
                }
                catch (Throwable t) {
                    closeTrace.record(t);
                }
            }
            closeTrace.endStep();
            // Memory databases always close with mode 1, whatever mode was asked for. For them the
            // compaction branch below can never run.
            int n = closeMode;
            if (this.memoryMode) {
                n = 1;
            }
            boolean b = false;
            if (closeTrace.step("logger.close(" + n + ")", false)) {
                try {
                    b = this.persistenceLayer.close(n);
                }
                catch (Throwable t) {
                    closeTrace.record(t);
                }
            }
            closeTrace.endStep();
            if (closeTrace.step("lobManager.close()", false)) {
                try {
                    this.lobStore.close();
                }
                catch (Throwable t) {
                    closeTrace.record(t);
                }
            }
            closeTrace.endStep();
            if (closeTrace.step("sessionManager.close()", false)) {
                try {
                    this.sessionManager.close();
                }
                catch (Throwable t) {
                    closeTrace.record(t);
                }
            }
            closeTrace.endStep();
            // Runs only for mode 3 (CLOSE_COMPACT) when the persistence close reported true. The
            // database is rebuilt through reopen() and then closed again with mode 2, so the
            // second pass cannot start another compaction.
            if (b && n == 3) {
                closeTrace.record("starting compaction");
                if (closeTrace.step("clearStructures()", false)) {
                    try {
                        this.clearStructures();
                    }
                    catch (Throwable t) {
                        closeTrace.record(t);
                    }
                }
                closeTrace.endStep();
                if (closeTrace.step("reopen()", false)) {
                    try {
                        this.reopen();
                    }
                    catch (Throwable t) {
                        closeTrace.record(t);
                    }
                }
                closeTrace.endStep();
                if (closeTrace.step("setState(3)", false)) {
                    try {
                        this.setState(3);
                    }
                    catch (Throwable t) {
                        closeTrace.record(t);
                    }
                }
                closeTrace.endStep();
                if (closeTrace.step("sessionManager.closeAllSessions()", false)) {
                    try {
                        this.sessionManager.closeAllSessions();
                    }
                    catch (Throwable t) {
                        closeTrace.record(t);
                    }
                }
                closeTrace.endStep();
                if (closeTrace.step("logger.close(2)", false)) {
                    try {
                        this.persistenceLayer.close(2);
                    }
                    catch (Throwable t) {
                        closeTrace.record(t);
                    }
                }
                closeTrace.endStep();
                if (closeTrace.step("lobManager.close()", false)) {
                    try {
                        this.lobStore.close();
                    }
                    catch (Throwable t) {
                        closeTrace.record(t);
                    }
                }
                closeTrace.endStep();
                if (closeTrace.step("sessionManager.close()", false)) {
                    try {
                        this.sessionManager.close();
                    }
                    catch (Throwable t) {
                        closeTrace.record(t);
                    }
                }
                closeTrace.endStep();
                closeTrace.record("completed compaction");
            }
            // The lock is released before the state becomes shutdown and before the structures are
            // cleared.
            if (useLock) {
                if (closeTrace.step("releaseLock()", true)) {
                    try {
                        this.persistenceLayer.releaseLock();
                    }
                    catch (Throwable t) {
                        closeTrace.record(t);
                    }
                }
                closeTrace.endStep();
            }
            if (closeTrace.step("setState(4)", false)) {
                try {
                    this.setState(4);
                }
                catch (Throwable t) {
                    closeTrace.record(t);
                }
            }
            closeTrace.endStep();
            closeTrace.record("database shutdown");
            if (closeTrace.step("clearStructures()", true)) {
                try {
                    this.clearStructures();
                }
                catch (Throwable t) {
                    closeTrace.record(t);
                }
            }
            closeTrace.endStep();
            if (closeTrace.step("removeDatabase(this)", true)) {
                try {
                    DatabaseRegistry.removeDatabase(this);
                }
                catch (Throwable t) {
                    closeTrace.record(t);
                }
            }
            closeTrace.endStep();
            // The logger prefix uses the alias, which stays null unless setAlias was called.
            if (closeTrace.step("clearLoggers()", true)) {
                try {
                    LoggerRegistry.clearLoggers("hsqldb.db." + this.getAlias());
                }
                catch (Throwable thrown) {
                    closeTrace.record(thrown);
                }
            }
            closeTrace.endStep();
        }
        // Runs outside the synchronized block, so the first recorded failure is thrown only after
        // the monitor is released.
        closeTrace.record("contemplating throwing");
        closeTrace.rethrow();
        closeTrace.record("database closed");
    }

    private void setState(final int state) {
        this.state = state;
    }

    public int getState() {
        return this.state;
    }

    String getStateName() {
        switch (this.getState()) {
            case 1: {
                return "DATABASE_ONLINE";
            }
            case 2: {
                return "DATABASE_OPENING";
            }
            case 3: {
                return "DATABASE_CLOSING";
            }
            case 4: {
                return "DATABASE_SHUTDOWN";
            }
            default: {
                return "UNKNOWN";
            }
        }
    }

    /**
     * Builds the statements that restore settings not held in the object catalog: a catalog rename
     * when the catalog is not PUBLIC, a collation statement when the comparator is not the
     * default, and "SET TABLE T TYPE DISK" for each disk-based table T in the LOB schema.
     */
    public String[] getStartupStatements() {
        final RowList statements = new RowList();
        // One buffer is reused for each statement and emptied with setLength(0) after each append,
        // so statements never run together.
        final StringBuffer sb = new StringBuffer();
        if (!this.getNameSpace().name.equals("PUBLIC")) {
            final String catalogName = this.getNameSpace().statementName;
            sb.append("ALTER").append(' ').append("CATALOG").append(' ').append("PUBLIC").append(' ').append("RENAME").append(' ').append("TO").append(' ').append(catalogName);
            statements.add(sb.toString());
            sb.setLength(0);
        }
        if (!this.comparator.isDefault()) {
            statements.add(this.comparator.getSqlStatement());
        }
        final ColumnMap tables = this.identifiers.getTables(this.isLowerCaseIdentifiers() ? "system_lobs" : "SYSTEM_LOBS");
        for (int i = 0; i < tables.size(); ++i) {
            final ColumnCatalog column = (ColumnCatalog) tables.get(i);
            if (column.isDiskBased()) {
                sb.append("SET").append(' ').append("TABLE").append(' ');
                sb.append(column.getName().getStatementName());
                sb.append(' ').append("TYPE").append(' ').append("DISK");
                statements.add(sb.toString());
                sb.setLength(0);
            }
        }
        final String[] array = new String[statements.size()];
        statements.toArray(array);
        return array;
    }

    /**
     * Builds a one-column result with the script that recreates the database. Properties come
     * first, then startup settings, roles, schemas, sequences and tables, and users, grants and
     * rights come last. The flag adds separate index statements and is passed inverted to the
     * object statements.
     */
    public QueryResult getScript(final boolean b) {
        final QueryResult result = QueryResult.create("COMMAND");
        addStatements(result, this.persistenceLayer.getPropertiesStatements(b));
        addStatements(result, this.getStartupStatements());
        addStatements(result, this.rightsCache.getRoleStatements());
        addStatements(result, this.identifiers.getSchemaStatements());
        addStatements(result, this.identifiers.getSequenceStatements());
        addStatements(result, this.identifiers.getTableStatements());
        if (b) {
            addStatements(result, this.identifiers.getIndexStatements());
        }
        addStatements(result, this.identifiers.getObjectStatements(!b));
        addStatements(result, this.grantStore.getUserStatements());
        addStatements(result, this.grantStore.getGrantStatements());
        addStatements(result, this.rightsCache.getRightsStatements());
        return result;
    }

    /**
     * A null array from any source adds nothing. Each string becomes its own single-cell row.
     */
    private static void addStatements(final QueryResult queryResult, final String[] array) {
        if (array == null) {
            return;
        }
        for (final String string : array) {
            queryResult.getRows().add(new String[] { string });
        }
    }

    /**
     * The empty string forces string concatenation, so the key is the URL type's text followed by
     * the canonical path.
     */
    public String getUrlKey() {
        return "" + this.urlType + this.canonicalPath;
    }

    public String getCanonicalPath() {
        return this.canonicalPath;
    }

    public HsqlProperties getProps() {
        return this.props;
    }

    public SessionReaper getSessionReaper() {
        return this.sessionReaper;
    }

    /**
     * Runs the database background task statement once on the registry timer. The running flag
     * keeps start() from queuing a second run while one is pending.
     */
    class ConnectionTask implements Runnable
    {
        private volatile boolean running;
        private Object scheduled;

        /**
         * Uses a new system session for each run. It is committed and closed on success, and
         * closed on failure after the error is logged, so no session is left open.
         */
        @Override
        public void run() {
            Session session = null;
            try {
                session = Database.this.sessionManager.newSystemSession();
                session.executePrepared(DatabaseUtil.newTaskStatement(Database.this), MapKeys.EMPTY, 0);
                session.commit(false);
                session.close();
                this.running = false;
            }
            catch (Throwable t) {
                Database.this.persistenceLayer.logSevereEvent("background task failed", t);
                if (session != null && !session.isClosed()) {
                    try {
                        session.close();
                    }
                    catch (Throwable ignored) {}
                }
            }
        }

        /**
         * Does nothing when the persistence layer has background tasks disabled. The flag is
         * tested and set under the lock, but the timer call is made outside it.
         */
        public void start() {
            if (!Database.this.persistenceLayer.isTaskEnabled()) {
                return;
            }
            synchronized (this) {
                if (this.running) {
                    return;
                }
                this.running = true;
            }
            this.scheduled = DatabaseRegistry.getTimer().scheduleOnce(0L, this);
        }

        /**
         * Cancels any pending run and clears the flag, so a later start() can schedule again.
         */
        public void stop() {
            TaskUtil.cancel(this.scheduled);
            this.scheduled = null;
            this.running = false;
        }
    }

    /**
     * Keeps a list of registered sessions and, every second from the moment it starts, drops the
     * closed ones and wakes any wait state of the open ones.
     */
    static class SessionReaper implements Runnable
    {
        private Object scheduled;
        ExecutionListener sessions;

        /**
         * Walks the list from the end, so removing a closed session never shifts an entry that has
         * not been visited yet. Any throwable is dropped.
         */
        @Override
        public void run() {
            try {
                for (int i = this.sessions.size() - 1; i >= 0; --i) {
                    final Session session = (Session) this.sessions.get(i);
                    if (session.isClosed()) {
                        synchronized (this) {
                            this.sessions.remove(i);
                        }
                    }
                    else {
                        session.waitState.tryWake();
                    }
                }
            }
            catch (Throwable t) {}
        }

        /**
         * Replaces the session list with an empty one and schedules the periodic run with no
         * initial delay.
         */
        public void start() {
            this.sessions = new ExecutionListener();
            this.scheduled = DatabaseRegistry.getTimer().schedulePeriodically(0L, 1000L, this, true);
        }

        /**
         * Cancels the periodic run and drops the list. A null schedule means the reaper was never
         * started or is already stopped, so the call does nothing then.
         */
        public void stop() {
            synchronized (this) {
                if (this.scheduled == null) {
                    return;
                }
                TaskUtil.cancel(this.scheduled);
                this.sessions.clear();
                this.scheduled = null;
                this.sessions = null;
            }
        }

        /**
         * Registers a session and starts the reaper on first use or after a stop. The lock keeps
         * the list in step with the scheduled state.
         */
        public void n(final Session session) {
            synchronized (this) {
                if (this.scheduled == null) {
                    this.start();
                }
                this.sessions.add(session);
            }
        }
    }
    
    /**
     * Collects the throwables raised during close(), so each step can fail without stopping the
     * others, and turns the first one into the exception that close() throws.
     */
    private static class CloseTrace
    {
        private long startTime;
        private final AsyncLogger logger;
        private int stepCount;
        private String methodName;
        
        CloseTrace(final Database database, final String s) {
            this.startTime = System.currentTimeMillis();
            this.stepCount = 0;
            this.label = null;
            this.thrown = null;
            this.result = null;
            this.exceptions = new LinkedList<Throwable>();
            this.logger = new AsyncLogger(database.logger);
            this.methodName = "Database." + s;
        }
        
        /**
         * Only counts the event. The message and its arguments are not stored.
         */
        public void record(final String s, final Object... array) {
            ++this.stepCount;
        }
        
        String label;
        Throwable thrown;
        Object result;
        List<Throwable> exceptions;
        
        /**
         * Once any step has recorded a throwable, a step runs only if it is passed true. So after
         * the first failure in close, only the forced steps still run: taking the lock, releasing
         * the lock, clearing structures, unregistering and clearing loggers.
         */
        boolean step(final String label, final boolean b) {
            ++this.stepCount;
            this.label = label;
            this.thrown = null;
            this.result = null;
            return b || this.exceptions.isEmpty();
        }
        
        void endStep() {
            this.label = null;
            this.thrown = null;
            this.result = null;
        }
        
        /**
         * Once a throwable is recorded, step() lets only forced steps run from then on.
         */
        void record(final Throwable thrown) {
            this.exceptions.add(thrown);
            this.thrown = thrown;
        }
        
        /**
         * Rethrows the earliest recorded throwable. An SqlException is thrown as it is, and any
         * other throwable is wrapped with code 9566. Later failures are kept in the list but not
         * thrown.
         */
        void rethrow() {
            if (!this.exceptions.isEmpty()) {
                final Throwable t = this.exceptions.iterator().next();
                if (t instanceof SqlException) {
                    throw (SqlException)t;
                }
                throw PhoenixErrorFactory.wrap(this.logger, t, 9566);
            }
        }
    }
}
