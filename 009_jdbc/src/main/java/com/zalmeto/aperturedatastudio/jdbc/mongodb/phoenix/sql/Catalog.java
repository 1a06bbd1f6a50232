package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index.Index;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index.SortedIndex;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ConfigFileStore;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.HsqlProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * The database a schema map is opened as (after HSQLDB's Database): its schemas and tables, the
 * services its sessions share, and the schema map its tables come from.
 */
public class Catalog {

    static final AtomicLong DATABASE_IDS = new AtomicLong();

    public final long databaseId = DATABASE_IDS.incrementAndGet();
    final DatabaseURLType urlType;
    final String path;
    public final HsqlProperties properties;
    public final Logger logger = Logger.getLogger("com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql");
    /** The names the engine makes itself. */
    public final NameManager catalog = new NameManager();
    public final Clock clock = new Clock();
    public final IdGenerator idGenerator = new IdGenerator();
    public final IndexFactory indexFactory = new IndexFactory();
    public final RefResolver refResolver = new RefResolver();
    public final SchemaRegistry schemaManager;
    public final SessionRegistry sessionManager = new SessionRegistry(this);
    public final TransactionLog txManager = new TransactionLog();
    public final LobStore lobManager = new LobStore();
    public final EventLog eventLog;
    public final TimeoutMonitor timeoutMonitor = new TimeoutMonitor();
    public final CheckpointRunner checkpointRunner = new CheckpointRunner();
    public final MetaDatabases metaMap = new MetaDatabases();
    /** The tables of INFORMATION_SCHEMA. */
    public final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.dbinfo.SystemTables systemTables =
            new com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.dbinfo.SystemTables(this);
    /** The schema map the tables come from. */
    public MetaDatabase metadataSource;
    /** The data sessions serving the map's tables. */
    ResultContext resultContext;
    public boolean readOnly;
    public int defaultIsolation = 2;
    public boolean defaultIgnoreCase;
    public boolean defaultSessionFlag;
    public boolean translateTtiTypes;
    Integer identifierCase;
    private final ConfigFileStore fileStore;
    private final String uniqueName;

    Catalog(DatabaseURLType urlType, String path, HsqlProperties properties) {
        this.urlType = urlType;
        this.path = path;
        this.properties = properties;
        this.schemaManager = new SchemaRegistry(this);
        this.eventLog = new EventLog(this, properties);
        this.fileStore = new ConfigFileStore(urlType == DatabaseURLType.S_MEM || path == null ? null : new java.io.File(path).getAbsoluteFile().getParentFile());
        this.uniqueName = "HSQLDB" + Long.toHexString(System.currentTimeMillis()).toUpperCase() + databaseId;
        this.readOnly = Boolean.parseBoolean(properties.getProperty("readonly", "false"));
        this.defaultIgnoreCase = Boolean.parseBoolean(properties.getProperty("sql.ignore_case", "false"));
        this.translateTtiTypes = Boolean.parseBoolean(properties.getProperty("jdbc.translate_tti_types", "true"));
    }

    /**
     * Opens the schema map named by the properties and makes a table of every table of the map,
     * in the map's schema.
     */
    void open() {
        metadataSource = new MetaDatabase(properties.getProperty("cloudadapter"), uniqueName, path);
        resultContext = metadataSource.open(properties, this);
        metaMap.add(metadataSource);
        for (int i = 0; i < metadataSource.getTableCount(); i++) {
            TableMeta meta = metadataSource.getTableAt(i);
            String schemaName = meta.getCatalog() == null || meta.getCatalog().getName() == null
                    ? schemaManager.getDefaultSchemaName().name : meta.getCatalog().getName();
            ColumnRef schema = schemaManager.findOrAddSchema(schemaName);
            ColumnRef name = new ColumnRef(meta.getName(), true, 3);
            name.table = schema;
            UpdatableTable table = new UpdatableTable(this, name, meta);
            for (int c = 0; c < meta.getColumnCount(); c++) {
                ColumnMetadata2 column = meta.getColumn(c);
                ColumnRef columnName = refResolver.resolve(name, new ColumnRef(column.getName(), true, 9));
                boolean key = column.getPrimaryKeyOrdinal() >= 0;
                table.addColumn(new ColumnInfo(columnName, SqlTypes.create(column.getSqlType(), column.getPrecision(), column.getScale()),
                        column.isNullable() && !key, key, null));
            }
            ColumnMetadata2[] keys = meta.getPrimaryKeyColumns();
            int[] keyIndexes = new int[keys.length];
            for (int k = 0; k < keys.length; k++) {
                keyIndexes[k] = keys[k].getIndex();
            }
            table.refreshColumns();
            table.setIndex(null, keyIndexes, true);
            schemaManager.addTable(table);
        }
    }

    /** The catalog name: the default schema's name. */
    public ColumnRef getCatalog() {
        return schemaManager.getDefaultSchemaName();
    }

    public ColumnRef getCatalogRef() {
        return getCatalog();
    }

    public String getConnectionUrl() {
        return urlType.name() + ":" + path;
    }

    public String getPath() {
        return path;
    }

    public DatabaseURLType getUrlType() {
        return urlType;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public HsqlProperties getDatabaseProperties() {
        return properties;
    }

    /** The size in megabytes a session's temporary files may take; 0 for no limit. */
    public int getDefaultTempLimit() {
        return properties.getIntegerProperty("temp_dir_limit", 0);
    }

    /** The files the schema map is kept in. */
    public ConfigFileStore getFileStore() {
        return fileStore;
    }

    public ConfigFileStore getStore() {
        return fileStore;
    }

    public void setIdentifierCase(Integer identifierCase) {
        this.identifierCase = identifierCase;
    }

    /** True when the database property of that number is set: 1 read-only, 2 ignore case. */
    public boolean supportsFlag(int flag) {
        switch (flag) {
            case 1:
                return readOnly;
            case 2:
                return defaultIgnoreCase;
            default:
                return false;
        }
    }

    /** Closes the data sessions and the sessions still open. */
    void close() {
        sessionManager.closeAll();
        if (resultContext != null) {
            for (int i = 0; i < resultContext.size(); i++) {
                resultContext.get(i).close();
            }
        }
        timeoutMonitor.cancel();
    }

    /** The catalog's logical clock: every reading is later than the one before. */
    public static final class Clock {
        private final AtomicLong time = new AtomicLong();

        public long now() {
            return time.incrementAndGet();
        }
    }

    public static final class IdGenerator {
        private final AtomicLong ids = new AtomicLong();

        public long nextId() {
            return ids.incrementAndGet();
        }
    }

    /** Makes the indexes of tables: each keeps a store's rows sorted by its columns. */
    public static final class IndexFactory {
        public Index create(ColumnRef name, long id, TableSchema table, int[] columns, boolean[] descending,
                            boolean[] nullsLast, SqlTypes[] types, boolean primaryKey, boolean unique,
                            boolean constraint, boolean forward) {
            return new SortedIndex(name, id, table, columns, descending, nullsLast, types, primaryKey, unique, constraint, forward);
        }
    }

    /** Makes the name of a column owned by a table. */
    public static final class RefResolver {
        public ColumnRef resolve(ColumnRef tableRef, ColumnRef columnRef) {
            ColumnRef ref = new ColumnRef(columnRef.name, columnRef.isNameQuoted, columnRef.type);
            ref.table = tableRef;
            return ref;
        }
    }

    /** The schema maps open in the engine, by their catalog name. */
    public static final class MetaDatabases {
        private final Map<String, MetaDatabase> databases = new ConcurrentHashMap<>();

        void add(MetaDatabase database) {
            databases.put(database.getSchema() == null || database.getSchema().getName() == null ? "" : database.getSchema().getName(), database);
        }

        public MetaDatabase findDatabase(String name) {
            MetaDatabase found = databases.get(name);
            if (found == null && databases.size() == 1) {
                found = databases.values().iterator().next();
            }
            return found;
        }
    }

    /** Counts down the calls each limited statement may make, once a second. */
    public static final class TimeoutMonitor {
        private final CopyOnWriteArrayList<SqlSession> sessions = new CopyOnWriteArrayList<>();
        private Timer timer;

        public synchronized void register(SqlSession session) {
            sessions.addIfAbsent(session);
            if (timer == null) {
                timer = new Timer("statement timeouts", true);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        for (SqlSession s : sessions) {
                            if (s.isClosed()) {
                                sessions.remove(s);
                            } else {
                                s.timeoutGuard.tick();
                            }
                        }
                    }
                }, 1000, 1000);
            }
        }

        synchronized void cancel() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            sessions.clear();
        }
    }

    /** Writes the schema map when the event log asks for it. */
    public final class CheckpointRunner {
        private Thread running;

        public synchronized void start() {
            if (running != null && running.isAlive()) {
                return;
            }
            running = new Thread(() -> eventLog.checkpoint(), "checkpoint");
            running.setDaemon(true);
            running.start();
        }
    }
}
