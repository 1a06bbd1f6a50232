/*
 * Keeps the metadata map for one site, whose files are all named from a shared base name, and
 * holds a static, case-insensitive registry of driver types and their collaborators. open() is the
 * entry point for each connection. On the first call it creates or reloads the config file, checks
 * stored options against the request and opens a driver session. It then loads native metadata,
 * either from a cached .native file or live, and builds the map from it. Later calls reuse that
 * map after checking that the mode, user and options agree with it. The refresh methods reload the
 * metadata, and an additive refresh merges the previous metadata into the new one through
 * diffSchemas and diffColumns.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.RequestPool;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ColumnInfo;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.OrderedProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AdapterContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props.AbstractConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props.ConnectionPropertyNames;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props.DriverProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool.SchemaTable;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.IntParser;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.QueryExpressionVisitor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.RequestHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ClientSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Names;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.FilePersistence;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.HsqlProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyValues;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.InputSource;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.PathResolver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

public class MetaDatabase extends BaseMetadata implements MetadataKeys {
    static String footprint = "$Revision$";
    /**
     * Suffixes of the files that share baseName; removeFilesFor builds baseName plus each suffix,
     * so ".app.log" gives "<base>.app.log". The per-adapter .native file is not in this list and
     * is handled separately.
     */
    private static final String[] metaFileSuffixes = new String[] { ".config", ".log", ".script", ".cache", ".properties", ".backup", ".app.log", ".rest" };
    /**
     * Set to true only as the last step of a successful open. Until then each open takes the full
     * create-or-load path; afterwards opens reuse metaMap and only check compatibility.
     */
    private boolean initialized;
    final String baseName;
    private final String logName;
    /**
     * Always baseName + ".config". persistConfig writes it, and open deletes it again when a
     * failing call started without an existing map.
     */
    final String configFile;
    /**
     * Replaced on every native load by the MetaMapBuilder result; open and the refresh methods
     * hand it to the session.
     */
    DatabaseMetadata metaMap;
    /**
     * open reads its config and session option texts only after ConfigLoader.loadConfig has run on
     * the first open, so a later open relies on the value left by that first one.
     */
    MetaMapInfo adapter;
    MapDatabaseSerializer.MapDatabase mapDatabase;
    /** The complex-field contexts of the map configuration; null when none are configured. */
    ContextSource contextSource;
    public Marker marker;
    UserMeta[] schemas;
    /**
     * Keyed by exact-case user name; getSchema and getDefaultSchemaName read it, and open fails
     * with 9037 when the effective user has no entry.
     */
    final HashMap<String, NamedValue> cachedEntries = new HashMap<>();
    final HashMap<String, UserMeta> schemaByName = new HashMap<>();
    private int version;
    /**
     * Held only for the getter and setter at the end of the class; open tracks the requested mode
     * separately in previousCreateMap.
     */
    private int createMapMode;
    /**
     * Mode requested on the first open; a later open in a complete-refresh mode must request the
     * same value or it fails with 9090.
     */
    private int previousCreateMap;
    /**
     * User schema bound on the first open; later opens compare their effective user against its
     * name.
     */
    private UserMeta currentSchema;
    final AsyncLogger logBuilder;
    public final PhoenixErrorFactory exceptionFactory;
    /**
     * Replaced by every open call; backupFiles, deleteFiles, the refresh methods and
     * getDefaultSchemaName all use whichever session opened last.
     */
    private ClientSession sessionContext;
    /**
     * LinkedHashMap, so iteration keeps insertion order; it is null on instances built with the
     * one-argument constructor.
     */
    private final Map<String, ColumnInfo> sessionMap;
    AbstractDriver factory;
    /**
     * Fallback timestamp passed to needNativeMetadataRefresh on the first open when no metaMap
     * exists yet.
     */
    private String nativeMetadataTimestamp;
    /**
     * True when the driver lets users share one config or a request pool exists; it lets a
     * different user open the same map.
     */
    private boolean shareConfig;

    public String getNativeMetadataTimestamp() {
        return this.nativeMetadataTimestamp;
    }

    public void setNativeMetadataTimestamp(String nativeMetadataTimestamp) {
        this.nativeMetadataTimestamp = nativeMetadataTimestamp;
    }

    public boolean isPurePassthrough() {
        return this.factory.isPurePassthrough();
    }

    /**
     * Starts as an empty array, so isRefreshMapNew is false until setRefreshArgs supplies the
     * marker.
     */
    private Object[] refreshArgs = new Object[0];
    private final RequestPool requestPool;

    /**
     * The factory comes from the static registry, so registerDriver must already have run for
     * databaseType; otherwise findFactory returns null and createRequestPool throws a
     * NullPointerException.
     */
    public MetaDatabase(String databaseType, String logName, String siteId) {
        // The logger name ends with logName, so each site logs under its own child logger.
        this.logBuilder = new AsyncLogger(Logger.getLogger("datadirect.cloud.sql." + logName));
        this.exceptionFactory = new PhoenixErrorFactory(databaseType, this.logBuilder);
        this.logName = logName;
        this.baseName = siteId;
        this.configFile = siteId + ".config";
        this.marker = null;
        this.factory = findFactory(databaseType);
        this.requestPool = this.factory.createRequestPool();
        this.sessionMap = new LinkedHashMap<>();
    }

    /**
     * Builds an instance without a factory, pool, base name, config file or session map. open, the
     * refresh methods and the file operations dereference these and cannot run on such an
     * instance.
     */
    public MetaDatabase(String databaseType) {
        this.requestPool = null;
        this.logName = null;
        this.logBuilder = new AsyncLogger(Logger.getLogger("datadirect.cloud.sql.test"));
        this.exceptionFactory = new PhoenixErrorFactory(databaseType, this.logBuilder);
        this.baseName = null;
        this.configFile = null;
        this.sessionMap = null;
    }

    public RequestPool getRequestPool() {
        return this.requestPool;
    }

    AsyncLogger getLogBuilder() {
        return this.logBuilder;
    }

    public AbstractDriver getFactory() {
        return this.factory;
    }

    public String getBaseName() {
        return this.baseName;
    }

    public final Map<String, ColumnInfo> getSessionMap() {
        return this.sessionMap;
    }

    /**
     * Keys compare case-insensitively, so "Abc" and "ABC" reach the same entry. Every read and
     * write synchronizes on this map.
     */
    private static final Map<String, DriverEntry> driverEntries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * A properties object found here is removed by DriverEntry when it claims it; loadDriverConfig
     * reads from here for types that are not registered.
     */
    private static final Map<String, OrderedProperties> driverProperties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Fixed bundle for one driver type: its factory, property definitions, defaults, handler
     * classes, properties and build id.
     */
    private static class DriverEntry {
        private final Class<? extends BaseDriver> driverClass;
        private final AbstractDriver factory;
        private final AbstractConnectionProperties connProps;
        private final DriverProperties driverProps;
        private final Class<? extends RequestHandler> taskClass;
        private final Class<? extends QueryExpressionVisitor> queryClass;
        private final OrderedProperties props;
        private final String buildId;

        /**
         * Stores the collaborators, loads the driver class and takes its properties from the cache
         * or from the "<lowercase name>.properties" resource next to that class. A missing class
         * becomes error 9970 carrying the class name; any other failure becomes a SqlException
         * with state HY000 and code 6013.
         */
        private DriverEntry(String name, AbstractDriver factory, AbstractConnectionProperties connProps, DriverProperties driverProps, Class<? extends RequestHandler> taskClass, Class<? extends QueryExpressionVisitor> queryClass) {
            // The driver class is derived from the type name, so "Snowflake" gives
            // com.zalmeto.aperturedatastudio.jdbc.snowflake.SnowflakeDriver.
            String className = "com.zalmeto.aperturedatastudio.jdbc." + name.toLowerCase() + '.' + name + "Driver";
            try {
                this.factory = factory;
                this.connProps = connProps;
                this.driverProps = driverProps;
                this.taskClass = taskClass;
                this.queryClass = queryClass;
                this.driverClass = (Class<? extends BaseDriver>) Class.forName(className);
                OrderedProperties cached = MetaDatabase.driverProperties.get(name);
                if (cached == null) {
                    InputSource source = new InputSource(this.driverClass, name.toLowerCase() + ".properties");
                    this.props = new OrderedProperties(source);
                } else {
                    // The entry takes ownership of the cached properties, so loadDriverConfig
                    // serves entry.props for this type from now on.
                    MetaDatabase.driverProperties.remove(name);
                    this.props = cached;
                }
                // "????" stands in when the properties have no buildid key; getBuildId returns the
                // same text for unknown types.
                this.buildId = this.props.get("buildid", "????");
            } catch (ClassNotFoundException ex) {
                throw PhoenixErrorFactory.wrapWithArgs(null, ex, 9970, new Object[] { className });
            } catch (Exception ex) {
                throw new SqlException(ex, ex.getMessage(), "HY000", 6013);
            }
        }
    }

    /**
     * The first registration of a type wins: a later call with the same name in any letter case is
     * ignored along with its arguments. If the DriverEntry constructor throws, nothing is stored
     * and the call can be repeated.
     */
    public static synchronized void registerDriver(String type, AbstractDriver factory, AbstractConnectionProperties connProps, DriverProperties driverProps, Class<? extends RequestHandler> taskClass, Class<? extends QueryExpressionVisitor> queryClass) {
        synchronized (driverEntries) {
            DriverEntry entry = driverEntries.get(type);
            if (entry == null) {
                entry = new DriverEntry(type, factory, connProps, driverProps, taskClass, queryClass);
                driverEntries.put(type, entry);
            }
        }
    }

    /**
     * Returns null for a type that was never registered.
     */
    public static AbstractDriver findFactory(String type) {
        synchronized (driverEntries) {
            DriverEntry entry = driverEntries.get(type);
            return (entry == null) ? null : entry.factory;
        }
    }

    /**
     * Matches on fully qualified class name rather than Class identity, walking the entries in key
     * order, and returns the first match or null.
     */
    public static AbstractDriver findFactoryForDriver(BaseDriver driver) {
        String className = driver.getClass().getName();
        synchronized (driverEntries) {
            for (Iterator<DriverEntry> iter = driverEntries.values().iterator(); iter.hasNext(); ) {
                DriverEntry entry = iter.next();
                if (className.equals(entry.driverClass.getName())) {
                    return entry.factory;
                }
            }
        }

        return null;
    }

    /**
     * This and the next three lookups each return one field of the registered entry, or null when
     * the type is unknown.
     */
    public static AbstractConnectionProperties findPropertyDefs(String type) {
        synchronized (driverEntries) {
            DriverEntry entry = driverEntries.get(type);
            return (entry == null) ? null : entry.connProps;
        }
    }

    public static DriverProperties findPropertyDefaults(String type) {
        synchronized (driverEntries) {
            DriverEntry entry = driverEntries.get(type);
            return (entry == null) ? null : entry.driverProps;
        }
    }

    public static Class<? extends RequestHandler> findTaskClass(String type) {
        synchronized (driverEntries) {
            DriverEntry entry = driverEntries.get(type);
            return (entry == null) ? null : entry.taskClass;
        }
    }

    public static Class<? extends QueryExpressionVisitor> findQueryClass(String type) {
        synchronized (driverEntries) {
            DriverEntry entry = driverEntries.get(type);
            return (entry == null) ? null : entry.queryClass;
        }
    }

    /**
     * A registered type returns its entry's properties. Otherwise the cache is tried, then the
     * resource is loaded from the driver class; a freshly loaded result is returned without being
     * cached, so repeated calls reload it.
     */
    public static OrderedProperties loadDriverConfig(String type) {
        synchronized (driverEntries) {
            DriverEntry entry = driverEntries.get(type);
            if (entry == null) {
                OrderedProperties cached = driverProperties.get(type);
                if (cached == null) {
                    try {
                        Class<?> driverClass = Class.forName("com.zalmeto.aperturedatastudio.jdbc." + type.toLowerCase() + '.' + type + "Driver");
                        InputSource source = new InputSource(driverClass, type.toLowerCase() + ".properties");
                        cached = new OrderedProperties(source);
                    } catch (Exception ex) {
                        // Any failure, including a missing driver class, surfaces as a
                        // SqlException with state HY000 and code 6013, unlike findDriverClass,
                        // which reports 9970.
                        throw new SqlException(ex, ex.getMessage(), "HY000", 6013);
                    }
                }
                return cached;
            }
            return entry.props;
        }
    }

    public static String getBuildId(String type) {
        synchronized (driverEntries) {
            DriverEntry entry = driverEntries.get(type);
            return (entry == null) ? "????" : entry.buildId;
        }
    }

    /**
     * The registry is tried under the lock; the fallback class lookup runs after the lock is
     * released.
     */
    public static Class<? extends BaseDriver> findDriverClass(String type) {
        synchronized (driverEntries) {
            DriverEntry entry = driverEntries.get(type);
            if (entry != null) {
                return entry.driverClass;
            }
        }

        // Same naming rule as DriverEntry: type "Abc" gives
        // com.zalmeto.aperturedatastudio.jdbc.abc.AbcDriver.
        String className = "com.zalmeto.aperturedatastudio.jdbc." + type.toLowerCase() + '.' + type + "Driver";
        try {
            return (Class<? extends BaseDriver>) Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw PhoenixErrorFactory.wrapWithArgs(null, ex, 9970, new Object[] { className });
        }
    }

    /**
     * Names come out in case-insensitive sorted order, spelled as they were first registered.
     */
    public static String[] getRegisteredNames() {
        synchronized (driverEntries) {
            String[] names = new String[driverEntries.size()];
            int i = 0;
            for (Iterator<String> iter = driverEntries.keySet().iterator(); iter.hasNext(); ) {
                names[i++] = iter.next();
            }
            return names;
        }
    }

    /**
     * Effective user passed to ConfigLoader.loadConfig when the config is shared, else null; only
     * the first open sets it.
     */
    private String shareUser = null;

    /**
     * Opens one connection against this map and returns a context with every map schema registered
     * to the new session. Every SqlException is rethrown as is and any other exception is wrapped
     * as 458. In both cases the config file is deleted first if this call started without a map or
     * removed it.
     */
    public AdapterContext open(HsqlProperties requestProperties, ClientSession session) {
        PhoenixException configMismatch = null;
        this.sessionContext = session;
        // Request property keys are looked up in lower case, so this reads "jit_logger".
        String loggerName = requestProperties.getProperty("JIT_LOGGER".toLowerCase());

        String cloudUser = requestProperties.getProperty("clouduser");
        // An absent user is treated as the empty string before the factory maps it to the
        // effective user.
        if (cloudUser == null) cloudUser = "";
        String effectiveUser = this.factory.getEffectiveUser(cloudUser);
        String sessOptsRequest = requestProperties.getProperty("appspecifiedoptions");
        String connectionString = requestProperties.getProperty("cloudconnectionstring");
        String configOptRequest = requestProperties.getProperty("cloudconfigoptions");
        String schema = requestProperties.getProperty("cloudschema");
        String adapter = requestProperties.getProperty("cloudadapter");

        // Without an explicit schema, the adapter name is used, case-folded when
        // UppercaseIdentifiers is set: adapter "MyAdapter" becomes "MYADAPTER" for an upper-case
        // factory or "myadapter" otherwise.
        if (StringUtils.isEmpty(schema)) {
            schema = adapter;
            ConnectionOptions configOptions = this.factory.getConfigOptions(configOptRequest);
            if (configOptions.getBooleanOption("UppercaseIdentifiers"))
                schema = this.factory.useUpperCaseIdentifiers() ? adapter.toUpperCase() : adapter.toLowerCase();
        }
        ConfigWriter configWriter = null;
        AdapterContext context = new AdapterContext(this.logName);
        // Falls back to the driver's CreateMap default when the request gives no usable value.
        int requestedCreateMap = readCreateMapOption(requestProperties);
        // Becomes true when this call writes a new config; it later forces the config to be
        // rewritten with the built map's name.
        boolean freshConfigContents = false;
        // Starts true so that a later open, which skips the first-open branch, never deletes the
        // config during error cleanup.
        boolean map_existed = true;
        List<SchemaTable> schemaTables = null;

        // Modes 1 and 3 discard the existing map files on the first open and rebuild them.
        boolean completeRefresh = (requestedCreateMap == 1 || requestedCreateMap == 3);

        try {
            if (!this.initialized) {
                this.previousCreateMap = requestedCreateMap;
                // The config file's existence decides whether the first open creates a new map or
                // loads the stored one.
                map_existed = this.sessionContext.getFilePersistence().exists(this.configFile);

                // This factory is looked up from the adapter name, which can differ from the
                // database type behind this.factory, so both may be in play below.
                AbstractDriver factoryTemp = findFactory(adapter);
                factoryTemp.setDefaultDatabaseProperties(requestProperties);

                this.shareConfig = (factoryTemp.allowUsersToShareConfig() || this.requestPool != null);
                this.shareUser = this.shareConfig ? effectiveUser : null;

                ConnectionOptions sessProperties = factoryTemp.getSessionOptions(connectionString);
                ConnectionOptions configOptions = factoryTemp.getConfigOptions(configOptRequest);

                // A complete refresh of an existing map optionally backs up, then deletes every
                // map file including the .native cache, after which the map is treated as new.
                if (map_existed && completeRefresh) {
                    if (sessProperties.isOptionSet("BackupOnRefreshMap")) backupFiles();
                    removeFilesFor(adapter, new String[0]);
                    map_existed = false;
                }

                if (!map_existed) {
                    // Mode 0 forbids creating a map, so a missing map fails with 465 naming the
                    // base name.
                    if (requestedCreateMap == 0) {
                        throw PhoenixErrorFactory.createWithArg(465, this.baseName);
                    }

                    String sessOpts = sessProperties.getOptionsText();
                    String configOpt = configOptions.getOptionsText();
                    configWriter = new ConfigWriter();
                    // Writes the config from the request's options; no table list is passed on
                    // this path.
                    freshConfigContents = persistConfig(session, configWriter, adapter, effectiveUser, schema, sessOpts, configOpt, schemaTables, configOptions);
                }
                try {
                    // Reads the config back into this instance, filling adapter, schemas and
                    // schemaByName that the rest of open relies on.
                    ConfigLoader.loadConfig(this, this.sessionContext.getFilePersistence(), factoryTemp, this.shareUser, completeRefresh, sessProperties, configOptions);
                } catch (PhoenixException ex) {
                    // Code -9525 reports map files of a different version; only that case can be
                    // migrated, and every other PhoenixException is rethrown.
                    if (ex.getCode() == -9525) {
                        // the message carries the version of the existing map files
                        String exMsg = ex.getMessage();
                        // Takes the text between "version of " and ", but "; a message containing
                        // "version of 2, but ..." yields "2".
                        String existingFileVersion = exMsg.substring(exMsg.indexOf("version of ") + "version of ".length(), exMsg.indexOf(", but "));
                        // Migration needs both the EnableSchemaMigration session option and the
                        // factory's approval for the found version.
                        if (sessProperties.getBooleanOption("EnableSchemaMigration") &&
                                factoryTemp.allowFileVersionUpgrade(existingFileVersion)) {
                            try {
                                // Version "1" keeps only the .config file; any other version keeps
                                // .config and .script. Everything else, including the .native
                                // cache, is deleted so that it is rebuilt.
                                if ("1".equals(existingFileVersion)) {
                                    removeFilesFor(adapter, new String[] { ".config" });
                                } else {
                                    removeFilesFor(adapter, new String[] { ".config", ".script" });
                                }
                            } catch (SqlException sex) {
                                // Only a -9089 deletion failure is turned into an error; any other
                                // SqlException from the removal is dropped and the upgrade goes
                                // on.
                                if (sex.getCode() == -9089)
                                    throw PhoenixErrorFactory.createWithArg(9089, "Auto Upgrade of Map files failed.");
                            }
                            // Rewrites the config and loads it again; a failure of this second
                            // load is wrapped as 9616.
                            map_existed = false;
                            String sessOpts = sessProperties.getOptionsText();
                            String configOpt = configOptions.getOptionsText();
                            configWriter = new ConfigWriter();
                            freshConfigContents = persistConfig(session, configWriter, adapter, effectiveUser, schema, sessOpts, configOpt, schemaTables, configOptions);

                            try {
                                ConfigLoader.loadConfig(this, this.sessionContext.getFilePersistence(), factoryTemp, this.shareUser, completeRefresh, sessProperties, configOptions);
                            } catch (Exception ex1) {
                                throw PhoenixErrorFactory.wrap(null, ex1, 9616);
                            }
                        } else {
                            // Exceptions thrown inside this handler skip the sibling catch below
                            // and go straight to the outer handlers of open.
                            throw ex;
                        }
                    } else {
                        throw ex;
                    }
                } catch (Exception ex) {
                    throw PhoenixErrorFactory.wrap(null, ex, 9617);
                }
                // Merges the options the application asked for with the config options stored in
                // the map, giving the set to compare.
                ConnectionOptions adapterConfigOptions = this.factory.getConfigOptions(this.adapter.getConfigOptionsText());
                ConnectionOptions coalesceOptionsList = this.factory.coalesceConfigOptions(sessOptsRequest, adapterConfigOptions);
                // Only a map that existed before this call, opened in a mode other than 0, is
                // checked. A mismatch is thrown when ConfigOptionsMismatchIsError is set and
                // otherwise becomes a warning at the end.
                if (map_existed &&
                        requestedCreateMap != 0) {
                    configMismatch = checkConfigMismatch(coalesceOptionsList);
                    if (configMismatch != null && sessProperties.getBooleanOption("ConfigOptionsMismatchIsError")) {
                        throw configMismatch;
                    }
                }
            } else {
                // In a complete-refresh mode the mode must equal the first open's; otherwise a
                // CONFIG log entry is written and 9090 is thrown with text such as "createMap=1"
                // vs. "createMap=3".
                if (completeRefresh && this.previousCreateMap != requestedCreateMap) {
                    if (this.logBuilder.isLoggable(Level.CONFIG)) {
                        this.logBuilder.startLogMessage();
                        this.logBuilder.addLogPair("CONFIG_OPTIONS_MISMATCH", Integer.valueOf(3));
                        this.logBuilder.addSection("createMap")
                                .addLogPair("old", Integer.valueOf(this.previousCreateMap))
                                .addLogPair("new", Integer.valueOf(requestedCreateMap))
                                .endSection();
                        this.logBuilder.log(Level.CONFIG, "MetaDatabase.open");
                    }
                    throw ExceptionFactory.createFromCode(9090, new Object[] { "configuration", "\"createMap=" + this.previousCreateMap + "\" vs. \"createMap=" + requestedCreateMap + '"' });
                }

                ConnectionOptions adapterConfigOptions = this.factory.getConfigOptions(this.adapter.getConfigOptionsText());
                ConnectionOptions coalesceOptionsList = this.factory.coalesceConfigOptions(sessOptsRequest, adapterConfigOptions);

                if (requestedCreateMap != 0) {
                    configMismatch = checkConfigMismatch(coalesceOptionsList);
                    if (configMismatch != null) {
                        // On later opens the mismatch-is-error flag is read from this request's
                        // connection string through this.factory.
                        ConnectionOptions sessionOptions = this.factory.getSessionOptions(connectionString);
                        if (sessionOptions.getBooleanOption("ConfigOptionsMismatchIsError")) {
                            throw configMismatch;
                        }
                    }
                }
            }

            // The user must have a schema entry in the loaded config; otherwise 9037 names the
            // user.
            UserMeta userSchema = getSchema(effectiveUser);
            if (userSchema == null) {
                throw PhoenixErrorFactory.createWithArg(9037, effectiveUser);
            }

            // A later open by a different user, compared case-insensitively, is allowed only when
            // the config is shared; otherwise 9038 names both users.
            if (this.initialized) {
                String oldUser = this.currentSchema.getName();
                if (!oldUser.equalsIgnoreCase(effectiveUser) && !this.shareConfig) {
                    throw ExceptionFactory.createFromCode(9038, new Object[] { oldUser, effectiveUser });
                }
            } else {
                this.currentSchema = userSchema;
            }

            // This local factory, for the stored adapter type, shadows the field for the rest of
            // open.
            AbstractDriver factory = findFactory(this.adapter.getAdapterType());
            StringBuilder connectionBuilder = new StringBuilder();
            // Stored session options come first and the request's connection string is appended
            // after a ';', and the combined text is parsed as one option list.
            connectionBuilder.append(this.adapter.getSessionOptions());
            connectionBuilder.append(";");
            connectionBuilder.append(connectionString);
            ConnectionOptions currentSessOpts = factory.getSessionOptions(connectionBuilder.toString());
            // Compares stored session options with the combined ones as list 1. AllowPortChange
            // lets PORTNUMBER differ, and any other difference fails with 9090 "session".
            String diff = compareConfigs(1, factory.getSessionOptions(this.adapter.getSessionOptions()).getComparableText(), currentSessOpts.getComparableText(), currentSessOpts
                    .getBooleanOption("AllowPortChange"));
            if (diff != null)
                throw ExceptionFactory.createFromCode(9090, new Object[] { "session", diff });
            ConnectionOptions configOpts = this.factory.coalesceConfigOptions(sessOptsRequest, factory.getConfigOptions(this.adapter.getConfigOptionsText()));

            // A later open hands the existing map to the new session before openInternal, so it
            // shares the already loaded metadata.
            AbstractPhoenixSession phoenixSession = factory.createSession(context, currentSessOpts, configOpts, this);
            phoenixSession.setConnectionId(requestProperties.getProperty("__connectionid"));
            if (this.initialized) {
                phoenixSession.setMetaMap(this.metaMap);
            }
            phoenixSession.setJITLoggerName(loggerName);
            phoenixSession.openInternal();

            // Only the first open loads native metadata and persists the config; later opens skip
            // straight to registering schemas.
            if (!this.initialized) {
                boolean needToReloadSchema = currentSessOpts.getBooleanOption("RefreshSchema");

                // Config options changed while the session opened are written to the config before
                // metadata loads, and then marked clean.
                if (configOpts.isDirty()) {
                    if (configWriter == null) configWriter = new ConfigWriter();

                    persistConfig(session, configWriter, adapter, effectiveUser, schema, currentSessOpts
                            .getOptionsText(), configOpts
                            .getOptionsText(), schemaTables, configOpts);

                    configOpts.setDirty(false);
                }

                // A pending refresh requested by the options forces a reload and is cleared so it
                // runs once.
                if (configOpts.isRefreshPending()) {
                    needToReloadSchema = true;
                    configOpts.setRefreshPending(false);
                }

                // Otherwise, and only outside mode 0, the session decides whether native metadata
                // changed since the stored timestamp, taken from metaMap when present or else from
                // the field.
                if (!needToReloadSchema && requestedCreateMap != 0) {
                    needToReloadSchema = phoenixSession.needNativeMetadataRefresh((this.metaMap != null) ? this.metaMap
                            .getNativeMetadataTimestamp() : this.nativeMetadataTimestamp);
                }

                // Without an explicit IdentifierCase, 0 is used for upper-case factories and 1
                // otherwise.
                Integer identifierCase = configOpts.getInteger("IdentifierCase");
                if (identifierCase == null) {
                    identifierCase = factory.useUpperCaseIdentifiers() ? Integer.valueOf(0) : Integer.valueOf(1);
                }
                session.setIdentifierCase(identifierCase);

                try {
                    // For an existing map being reloaded, the factory may veto by returning an
                    // exception. The first load reads the stored metadata, which the next, forced
                    // load can then diff against in additive mode.
                    if (needToReloadSchema && map_existed) {
                        PhoenixException ex = phoenixSession.getFactory().allowRefreshMap(this);
                        if (ex != null) {
                            throw ex;
                        }

                        if (phoenixSession.getOptions().getBooleanOption("BackupOnRefreshMap")) {
                            backupFiles();
                        }

                        loadNativeMap(phoenixSession, false, phoenixSession.getAdditiveOnlyRefreshMap(), null, session);
                    }
                } catch (Exception ex) {
                    // The veto exception thrown above is caught here too, so it also surfaces
                    // wrapped as 9618.
                    throw PhoenixErrorFactory.wrap(null, ex, 9618);
                }

                // Main load: forced to fetch live metadata when a reload is needed. A
                // PhoenixException passes through unchanged and any other failure is wrapped as
                // 9619.
                try {
                    loadNativeMap(phoenixSession, needToReloadSchema, phoenixSession
                            .getAdditiveOnlyRefreshMap(), null, session);
                } catch (PhoenixException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw PhoenixErrorFactory.wrap(null, ex, 9619);
                }

                // After a new config, a reload or further option changes, the config is rewritten
                // with the built map's root name and an empty table list.
                if (freshConfigContents || needToReloadSchema || configOpts.isDirty()) {
                    List<SchemaTable> tableAllowDenyList = new LinkedList<>();
                    String oldMapName = this.metaMap.getRoot().name;
                    this.currentSchema.setMapName(oldMapName);
                    this.metaMap.setName(oldMapName);
                    if (configWriter == null) {
                        configWriter = new ConfigWriter();
                    }

                    persistConfig(session, configWriter, adapter, effectiveUser, oldMapName, currentSessOpts
                            .getOptionsText(), configOpts
                            .getOptionsText(), tableAllowDenyList, configOpts);

                    configOpts.setDirty(false);
                }
                phoenixSession.setMetaMap(this.metaMap);
            }

            // Every schema of the map is registered under this session, on first and later opens
            // alike.
            int schemaCount = this.metaMap.getSchemaCount();
            for (int s = 0; s < schemaCount; s++) {
                context.register(phoenixSession, this.metaMap.getSchema(s).getName());
            }

            // A tolerated mismatch is downgraded to a warning with SQLSTATE 01000 and followed by
            // warning 9094.
            if (configMismatch != null) {
                configMismatch.setState("01000");
                phoenixSession.addWarning(configMismatch);
                phoenixSession.addWarning(PhoenixErrorFactory.create(9094));
            }

            // Set only here, so a failed first open leaves the next call on the full first-open
            // path.
            this.initialized = true;
            return context;
        } catch (SqlException ex) {
            // The config is deleted only if this call started without a map or removed it. A
            // cleanup failure is logged at CONFIG and does not replace the original error.
            if (!map_existed)
                try {
                    this.sessionContext.getFilePersistence().delete(this.configFile);
                } catch (Throwable t) {
                    if (this.logBuilder.isLoggable(Level.CONFIG)) {
                        this.logBuilder.startLogMessage("failed cleanup of config file");
                        this.logBuilder.log(Level.CONFIG, "MetaDatabase.open", t);
                    }
                }
            if (this.logBuilder.isLoggable(Level.CONFIG)) {
                this.logBuilder.log(Level.CONFIG, "MetaDatabase.open.he", ex);
            }
            throw ex;
        } catch (Exception ex) {
            if (!map_existed)
                try {
                    this.sessionContext.getFilePersistence().delete(this.configFile);
                } catch (Throwable t) {
                    if (this.logBuilder.isLoggable(Level.CONFIG)) {
                        this.logBuilder.startLogMessage("failed cleanup of config file");
                        this.logBuilder.log(Level.CONFIG, "MetaDatabase.open", t);
                    }
                }
            if (this.logBuilder.isLoggable(Level.CONFIG)) {
                this.logBuilder.log(Level.CONFIG, "MetaDatabase.open.e", ex);
            }
            throw PhoenixErrorFactory.wrapWithArg(ex, 458, null);
        }
    }

    /**
     * Deletes baseName plus each suffix not named in filesToKeep, and the adapter's .native file
     * unless ".native" is named. With base "site", adapter "Foo" and keep {".config"}, it deletes
     * site.log, site.script and the rest, plus site.FOO.native.
     */
    protected void removeFilesFor(String adapter, String... filesToKeep) {
        List<String> deletedFiles = new ArrayList<>();
        List<String> delFileSuffix = Arrays.asList(filesToKeep);
        for (String metaFileSuffix : metaFileSuffixes) {
            if (!delFileSuffix.contains(metaFileSuffix)) {
                deletedFiles.add(this.baseName + metaFileSuffix);
            }
        }

        if (!delFileSuffix.contains(".native")) {
            deletedFiles.add(this.baseName + '.' + adapter.toUpperCase() + ".native");
        }

        deleteFiles(deletedFiles);
    }

    /**
     * Compares two ';'-separated option lists segment by segment and logs the differences.
     * Returns a description of the differing options, or null when they match.
     */
    public String compareConfigs(int optionsList, String oldOptionsText, String newOptionsText, boolean allowPortChange) {
        // Identical text needs no segment walk and no logging.
        if (oldOptionsText.equals(newOptionsText)) {
            return null;
        }

        boolean logging = false;
        StringBuilder existingDiffs = null;
        StringBuilder specifiedDiffs = null;
        int oeq = 0;
        int neq = 0;
        // Walks both lists in step, one ';' segment at a time, and stops when either runs out, so
        // trailing options in the longer list are not compared. Old "A=1;B=2" against new
        // "A=1;B=3" returns Existing: "B=2", Specified: "B=3".
        for (int oldStart = 0, newStart = 0; oldStart < oldOptionsText
                .length() && newStart < newOptionsText.length(); oldStart = oeq + 1, newStart = neq + 1) {
            oeq = findSegmentEnd(oldOptionsText, oldStart);
            neq = findSegmentEnd(newOptionsText, newStart);
            String oldOpt = oldOptionsText.substring(oldStart, oeq);
            String newOpt = newOptionsText.substring(newStart, neq);
            // The comparison is by position, so the same options in a different order show up as
            // differing keys.
            if (!oldOpt.equals(newOpt)) {
                boolean differs = true;
                String oKey = nameBeforeEquals(oldOpt);
                String nKey = nameBeforeEquals(newOpt);
                String oldValue = valueAfterEquals(oldOpt);
                String newValue = valueAfterEquals(newOpt);
                if (oKey.equals(nKey)) {
                    // A port change is exempt only when the caller allows it; it is then neither
                    // logged nor counted.
                    if (oKey.equals("PORTNUMBER") && allowPortChange) {
                        differs = false;
                    } else {
                        if (!logging) {
                            logConfigMismatch(optionsList);
                            logging = true;
                        }
                        this.logBuilder.addSection(oKey)
                                .addLogPair("old", oldValue)
                                .addLogPair("new", newValue)
                                .endSection();
                    }
                    // For SCHEMAMAP a ".config" suffix is stripped from the old value, or else
                    // from the new one, so "m.config" against "m" is not counted. It is still
                    // logged above.
                    if (oKey.equals("SchemaMap".toUpperCase())) {
                        if (oldValue.endsWith(".config")) {
                            oldValue = oldValue.substring(0, oldValue.length() - ".config".length());
                        } else if (newValue.endsWith(".config")) {
                            newValue = newValue.substring(0, newValue.length() - ".config".length());
                        }
                        if (oldValue.equals(newValue))
                            differs = false;
                    }
                } else {
                    if (!logging) {
                        logConfigMismatch(optionsList);
                        logging = true;
                    }
                    this.logBuilder.addSection(oKey)
                            .addLogPair("old", oldValue)
                            .endSection();
                    this.logBuilder.addSection(nKey)
                            .addLogPair("new", newValue)
                            .endSection();
                }
                if (differs) {
                    if (existingDiffs == null) {
                        existingDiffs = new StringBuilder(oldOptionsText.length());
                    } else {
                        existingDiffs.append(';');
                    }
                    if (specifiedDiffs == null) {
                        specifiedDiffs = new StringBuilder(newOptionsText.length());
                    } else {
                        specifiedDiffs.append(';');
                    }
                    existingDiffs.append(oldOpt);
                    specifiedDiffs.append(newOpt);
                }
            }
        }
        // Emits the message started by logConfigMismatch, if any, as one CONFIG entry.
        if (this.logBuilder.isLoggable(Level.CONFIG)) {
            this.logBuilder.log(Level.CONFIG, "MetaDatabase.open");
        }
        return (existingDiffs == null) ? null : ("Existing: \"" + existingDiffs
                .toString() + "\", Specified: \"" + specifiedDiffs
                .toString() + '"');
    }

    /**
     * Starts the log message at most once per comparison and only when CONFIG is enabled; adapter
     * type and name are added once the map info is known.
     */
    private void logConfigMismatch(int optionsList) {
        if (this.logBuilder.isLoggable(Level.CONFIG)) {
            this.logBuilder.startLogMessage()
                    .addLogPair("CONFIG_OPTIONS_MISMATCH", Integer.valueOf(optionsList));
            if (this.adapter != null) {
                this.logBuilder.addLogPair("adapter", this.adapter.getAdapterType())
                        .addLogPair("name", this.adapter.getName());
            }
        }
    }

    /**
     * A segment without '=' is all name: "FLAG" gives "FLAG".
     */
    private static String nameBeforeEquals(String opt) {
        int eqIx = opt.indexOf('=');
        return (eqIx == -1) ? opt : opt.substring(0, eqIx);
    }

    /**
     * With no '=' the index is -1 and substring(0) returns the whole segment, so "FLAG" has value
     * "FLAG" as well.
     */
    private static String valueAfterEquals(String opt) {
        int eqIx = opt.indexOf('=');
        return opt.substring(eqIx + 1);
    }

    // Finds the next ';' that is not inside quotes or braces.
    private static int findSegmentEnd(String text, int start) {
        // ' ' means outside any quote. A '{' waits for '}', and a quote waits for the same
        // character, with no nesting or escapes. In "A='x;y';B=1" from 0 the quoted ';' is skipped
        // and 7 is returned; with no separator, the text length is returned.
        char quote = ' ';
        for (int i = start; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (quote == ' ') {
                if (ch == ';') {
                    return i;
                }
                if (ch == '\'' || ch == '"' || ch == '{') quote = (ch == '{') ? '}' : ch;
            } else if (quote == ch) {
                quote = ' ';
            }
        }
        return text.length();
    }

    /**
     * Instance shortcut that supplies this map and its base name to the static loader.
     */
    private void loadNativeMap(AbstractPhoenixSession phoenixSession, boolean alwaysLoadMetadata, boolean additiveOnly, HashMap<String, Integer> schemaAllowDeny, ClientSession session) {
        loadNativeMetadata(this, this.baseName, phoenixSession, alwaysLoadMetadata, additiveOnly, schemaAllowDeny, session);
    }

    /**
     * Loads native metadata from the cached .native file or live from the session, and writes the
     * cache when it was loaded live. It then builds metaMap from it and optionally writes
     * documentation and a .map file. FileNotFoundException becomes 467 and IOException 452, naming
     * the native file, which is null if the failure came before its name was set.
     */
    private static void loadNativeMetadata(MetaDatabase me, String baseName, AbstractPhoenixSession phoenixSession, boolean alwaysLoadMetadata, boolean additiveOnly, HashMap<String, Integer> schemaAllowDeny, ClientSession session) {
        AbstractDriver factory = phoenixSession.getFactory();
        ConnectionOptions configOptions = factory.getConfigOptions(me.adapter.getConfigOptionsText());

        String fileName = null, dupErrorFileName = null;
        FilePersistence filePersist = session.getFilePersistence();

        // Previous metadata is kept so an additive reload can merge it into the new one.
        NativeMetaDatabase prevNativeMetaData = (me.metaMap == null) ? null : me.metaMap.nativeMetadata;
        try {
            NativeMetaDatabase nativeMetaData = factory.createNativeMetaData(me, configOptions);

            nativeMetaData.setup(phoenixSession);
            // The cache name uses the driver name in upper case, for example "site.ABC.native".
            fileName = baseName + '.' + factory.getDriver().toUpperCase() + ".native";
            boolean loadedFromNativeFile = false;
            boolean persistNativeFile = nativeMetaData.getPersistNativeFile();

            // The cache is read only when caching is on, the file exists, no live load is forced
            // and no allow/deny filter applies; the migrator upgrades the file before it is read.
            if (persistNativeFile &&
                    filePersist.exists(fileName) && !alwaysLoadMetadata && schemaAllowDeny == null) {
                factory.getSchemaCacheMigrator(session
                        .getFilePersistence(), me.logBuilder)
                        .migrateNative(fileName, configOptions);

                if (me.logBuilder.isFineLoggable()) {
                    me.logBuilder.startLogMessage();
                    me.logBuilder.addText(")|( Reading .native");
                    me.logBuilder.log(Level.FINE, "MetaDatabase.loadNativeFileInternal");
                }
                try (InputStream nativeOSFileStream = session.getFilePersistence().getInputStream(fileName)) {
                    // initialize reports whether the stream produced usable metadata; false falls
                    // through to a live load.
                    loadedFromNativeFile = nativeMetaData.initialize(nativeOSFileStream, baseName);
                }
            }

            // set when an additive refresh must merge the previous metadata into the new one
            boolean diffWithPrevious = false;

            if (!loadedFromNativeFile) {
                if (me.logBuilder.isFineLoggable()) {
                    me.logBuilder.startLogMessage();
                    me.logBuilder.addText(")|( Creating Metadata");
                    me.logBuilder.log(Level.FINE, "MetaDatabase");
                }

                // A non-additive live load replaces everything. The additive variant leaves
                // diffWithPrevious set, so the previous packages are merged in after
                // postInitialize.
                if (!additiveOnly) {
                    nativeMetaData.initializeNativeMetaData(phoenixSession);
                } else {
                    nativeMetaData.initializeNativeMetaDataWithAdditiveOption(phoenixSession, additiveOnly);

                    diffWithPrevious = (prevNativeMetaData != null);
                }
            }
            nativeMetaData.postInitialize(phoenixSession, me.adapter
                    .getSchemaViews());

            if (diffWithPrevious) {
                me.diffSchemas(prevNativeMetaData, nativeMetaData);
            }

            // Only live-loaded metadata is written to the cache. The try-with-resources closes the
            // stream before the catch runs, and the catch then deletes the partial file and
            // rethrows.
            if (!loadedFromNativeFile && persistNativeFile) {
                int flags = FilePersistence.getOpenFlags(fileName, configOptions);

                try (OutputStream os2 = new BufferedOutputStream(filePersist.openOutputStream(fileName, flags), 16384)) {
                    nativeMetaData.persistToStream(os2);
                } catch (Exception ex) {
                    filePersist.delete(fileName);
                    throw ex;
                }
            }

            // Deferred authentication is completed only after metadata is loaded, followed by a
            // health check.
            if (phoenixSession.deferAuthentication() && phoenixSession
                    .getAuthenticationModel().authenticationPending()) {
                phoenixSession.getAuthenticationModel().authenticate(phoenixSession);

                phoenixSession.doHealthCheck();
            }

            MetaMapBuilder builder = factory.createMetaMapBuilder();

            builder.setProperties(configOptions).setCatalog(nativeMetaData).setConnection(me);
            builder.onTargetSet(phoenixSession);

            if (me.logBuilder.isFineLoggable()) {
                me.logBuilder.startLogMessage();
                me.logBuilder.addText(")|( Normalizing");
                me.logBuilder.log(Level.FINE, "MetaDatabase");
            }
            // Builder failures other than a PhoenixException are wrapped as 9620.
            try {
                me.metaMap = builder.build(phoenixSession);
            } catch (PhoenixException ex) {
                throw ex;
            } catch (Exception ex) {
                throw PhoenixErrorFactory.wrap(null, ex, 9620);
            }
            nativeMetaData.schemaCompletedAction(phoenixSession);

            // When the dd.dita system property names a directory, documentation is written there
            // and the writer's result is stored in the dd.emit property.
            String docbase = System.getProperty("dd.dita");
            if (docbase != null) {
                File docdir = PathResolver.resolveFile(docbase, null);
                if (docdir.isDirectory()) {
                    DitaWriter dw = new DitaWriter();
                    String w = dw.write(docdir, me, System.getProperty("dd.long"));
                    System.setProperty("dd.emit", w);
                }
            }

            // Writes "<base>.<adapter name>.map". On an XMLStreamException the stack trace is
            // printed, and finally closes the stream and deletes the partial file; an IOException
            // reaches the outer catch as 452.
            if (configOptions.getBooleanOption("PersistMetaMap")) {
                OutputStream os = null;
                try {
                    String mapFileName = baseName + '.' + me.adapter.getName() + ".map";
                    os = new BufferedOutputStream(filePersist.openOutputStream(mapFileName, 0), 16384);
                    me.metaMap.persistToStream(os);
                    os.close();
                    os = null;
                } catch (XMLStreamException ex) {
                    ex.printStackTrace();
                } finally {
                    if (os != null) {
                        os.close();

                        filePersist.delete(baseName + '.' + me.adapter
                                .getName() + ".map");
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            throw PhoenixErrorFactory.wrapWithArg(ex, 467, (dupErrorFileName == null) ? fileName : dupErrorFileName);
        } catch (IOException ex) {
            throw PhoenixErrorFactory.wrapWithArg(ex, 452, (dupErrorFileName == null) ? fileName : dupErrorFileName);
        }
    }

    public void backupFiles() {
        // The suffix is '.', then the current time as yyyyMMddHHmmssSSS, then ".backup", so
        // backups taken a millisecond apart get different names.
        StringBuilder extension = new StringBuilder((new SimpleDateFormat("'.'yyyyMMddHHmmssSSS'.backup'")).format(Long.valueOf(System.currentTimeMillis())));

        String configFileName = this.baseName + ".config";
        String configToName = configFileName + extension;
        // The .native name is built from the session's cloudadapter property in upper case,
        // matching the name removeFilesFor deletes.
        String adapterName = this.sessionContext.props.getProperty("cloudadapter");
        String nativeFileName = this.baseName + "." + adapterName.toUpperCase() + ".native";
        String nativeToName = nativeFileName + extension;

        // Both copies pass true as the third argument; the native copy goes through the same call
        // even when no .native file was written.
        this.sessionContext.getFilePersistence().copy(configFileName, configToName, true);
        this.sessionContext.getFilePersistence().copy(nativeFileName, nativeToName, true);
    }

    /**
     * Adopts the built map's root name as the map name and rewrites the config with the session's
     * current options and no table list.
     */
    public void updateMapName(ClientSession session, AbstractPhoenixSession phoenixSession) {
        String cloudUser = session.props.getProperty("clouduser");
        if (cloudUser == null) {
            cloudUser = "";
        }
        String effectiveUser = this.factory.getEffectiveUser(cloudUser);
        String oldMapName = this.metaMap.getRoot().name;
        this.currentSchema.setMapName(oldMapName);
        this.metaMap.setName(oldMapName);
        persistConfig(session, new ConfigWriter(), session.props.getProperty("cloudadapter"), effectiveUser, oldMapName, phoenixSession
                .getOptions().getOptionsText(), phoenixSession
                .getConfigOptions().getOptionsText(), null, phoenixSession
                .getConfigOptions());
    }

    /**
     * Writes configFile through ConfigWriter. For local storage it first fails with 9549 if the
     * path is a directory and 9550 if the parent is not one, creating missing parents. A failed
     * write closes and deletes the partial file. FileNotFoundException becomes 9273 and
     * IOException 452. It returns only after a complete write, so the result is true whenever it
     * returns.
     */
    private boolean persistConfig(ClientSession session, ConfigWriter configWriter, String adapter, String connectUser, String mapName, String sessOptsRequest, String configOptRequest, List<SchemaTable> schemaTables, ConnectionOptions configOpts) {
        OutputStream os = null;
        boolean performedFullRefresh = false;
        try {
            try {
                if (session.getFilePersistence().isLocal()) {
                    File metaFile = new File(this.configFile);
                    if (metaFile.exists()) {
                        if (metaFile.isDirectory()) {
                            throw PhoenixErrorFactory.create(9549);
                        }
                    } else {
                        File parentDir = metaFile.getParentFile();
                        if (null != parentDir) {
                            if (parentDir.exists()) {
                                if (!parentDir.isDirectory()) {
                                    throw PhoenixErrorFactory.createWithArg(9550, parentDir
                                            .getPath());
                                }
                            } else {
                                try {
                                    parentDir.mkdirs();
                                } catch (Exception ex) {
                                    throw PhoenixErrorFactory.wrapWithArg(ex, 9273, this.configFile);
                                }
                            }
                        }
                    }
                }

                // Open flags come from the file name and the config options, the same way the
                // .native cache is opened.
                int flags = FilePersistence.getOpenFlags(this.configFile, configOpts);

                os = new BufferedOutputStream(session.getFilePersistence().openOutputStream(this.configFile, flags), 16384);
                configWriter.writeConfig(this, adapter, connectUser, mapName, sessOptsRequest, configOptRequest, schemaTables, os, configOpts);

                os.close();
                os = null;
                performedFullRefresh = true;
            } finally {
                if (os != null) {
                    os.close();

                    session.getFilePersistence().delete(this.configFile);
                }
            }
        } catch (FileNotFoundException ex) {
            throw PhoenixErrorFactory.wrapWithArg(ex, 9273, this.configFile);
        } catch (IOException ex) {
            throw PhoenixErrorFactory.wrapWithArg(ex, 452, this.configFile);
        }
        return performedFullRefresh;
    }

    /**
     * Reloads non-additively, honouring the allow/deny filter, then persists the map name. Unlike
     * refreshMapWith, it does not reload the config or hand the map to the session.
     */
    public void refreshMap(AbstractPhoenixSession phoenixSession, MetaSchema modifiedSchema, boolean alwaysLoadMetadata, HashMap<String, Integer> schemaAllowDeny) {
        loadNativeMap(phoenixSession, alwaysLoadMetadata, false, schemaAllowDeny, this.sessionContext);
        updateMapName(this.sessionContext, phoenixSession);
    }

    public void setRefreshArgs(Object[] refreshArgs) {
        this.refreshArgs = refreshArgs;
    }

    /**
     * True only when refreshArgs is non-null and StringUtils.indexOf finds "REFRESH_MAP_NEW" in
     * it; the result is a boxed Boolean.
     */
    public Boolean isRefreshMapNew() {
        return this.refreshArgs != null
                && StringUtils.indexOf(this.refreshArgs, "REFRESH_MAP_NEW") > -1;
    }

    /**
     * A write that is also additive first asks the factory, which may veto by returning an
     * exception. A backup is taken when either flag is set and BackupOnRefreshMap is on. The
     * config is then reloaded without a complete refresh, the metadata is reloaded with write
     * forcing a live load, and the map is renamed and handed to the session.
     */
    public void refreshMapWith(AbstractPhoenixSession session, boolean write, boolean additiveOnly) {
        if (write && additiveOnly) {
            PhoenixException exception = session.getFactory().allowRefreshMap(this);
            if (exception != null) {
                throw exception;
            }
        }
        if ((write || additiveOnly) &&
                session.getOptions().getBooleanOption("BackupOnRefreshMap")) {
            backupFiles();
        }

        ConfigLoader.loadConfig(this, this.sessionContext.getFilePersistence(), session.getFactory(), this.shareUser, false, session.getOptions(), session
                .getConfigOptions());
        loadNativeMap(session, write, additiveOnly, null, this.sessionContext);
        updateMapName(this.sessionContext, session);
        session.setMetaMap(this.metaMap);
    }

    /**
     * Compares the stored config options with the specified ones as list 2, with no port
     * exemption. The 9090 exception is returned for the caller to throw or to downgrade to a
     * warning.
     */
    private PhoenixException checkConfigMismatch(ConnectionOptions specifiedOptions) {
        ConnectionOptions adapterConfigOptions = this.factory.getConfigOptions(this.adapter.getConfigOptionsText());

        String diff = compareConfigs(2, adapterConfigOptions.getComparableText(), specifiedOptions.getComparableText(), false);

        return (diff == null) ? null : ExceptionFactory.createFromCode(9090, new Object[] { "configuration", diff });
    }

    /**
     * The user's configured default schema wins, then the schema of the session's current
     * namespace, then "PUBLIC". The user lookup is exact-case.
     */
    public String getDefaultSchemaName(String connectUser) {
        UserMeta userMeta = this.schemaByName.get(connectUser);
        if (userMeta != null) {
            String defaultSchemaName = userMeta.getDefaultSchemaName();
            if (defaultSchemaName != null) {
                return defaultSchemaName;
            }
        }

        Names.NameSpace ns = this.sessionContext.names.getCurrentNameSpace();
        if (ns != null) {
            return ns.getSchemaName();
        }
        return "PUBLIC";
    }

    /**
     * Returns null when the map has no entry under that qualified name.
     */
    public MetaSchema getTableByName(String qualifiedName) {
        return this.metaMap.schemasByName.get(qualifiedName);
    }

    public UserMeta getSchema(String name) {
        return this.schemaByName.get(name);
    }

    public ClientSession getSession() {
        return this.sessionContext;
    }

    /**
     * Resolves the namespace's schema name first; an unknown schema yields null and getTable then
     * throws a NullPointerException.
     */
    public DbTableMeta getColumnForRef(Names.NameSpace nameSpace) {
        return getTableByName(nameSpace.schema.name).getTable(nameSpace.name);
    }

    /**
     * Index into the built map's schema array, in the same order used to register schemas in open.
     */
    public MetaSchema getTableAt(int tablePos) {
        return this.metaMap.schemas[tablePos];
    }

    public int getTableCount() {
        return this.metaMap.schemas.length;
    }

    /**
     * Index into the user schemas held by this instance, distinct from the map schemas above.
     */
    public UserMeta getSchemaAt(int i) {
        return this.schemas[i];
    }

    public int getSchemaCount() {
        return this.schemas.length;
    }

    /**
     * Files that do not exist are skipped. The first one that cannot be deleted is logged at FINE
     * and fails with 9089, leaving later files in place.
     */
    private void deleteFiles(List<String> files) {
        FilePersistence filePersistence = this.sessionContext.getFilePersistence();
        int count = files.size();
        for (int i = 0; i < count; i++) {
            String file = files.get(i);
            if (filePersistence.exists(file) &&
                    !filePersistence.delete(file)) {

                if (this.logBuilder.isLoggable(Level.FINE)) {
                    this.logBuilder.log(Level.FINE, "CREATEMODE: Unable to delete: " + file);
                }

                throw PhoenixErrorFactory.create(9089);
            }
        }
    }

    /**
     * A case-insensitive name match returns its index. Otherwise the value is parsed as a number
     * and accepted only within the table: with four names, "2" gives 2 and "7" gives -1.
     */
    private static int indexOfCreateMapValue(String value) {
        for (int i = 0; i < ConnectionPropertyNames.CREATE_MAP_VALUES.length; i++) {
            if (ConnectionPropertyNames.CREATE_MAP_VALUES[i].equalsIgnoreCase(value)) {
                return i;
            }
        }
        int moder = IntParser.parse(value);
        return (moder < 0 || moder >= ConnectionPropertyNames.CREATE_MAP_VALUES.length) ? -1 : moder;
    }

    /**
     * Reads the first value PropertyValues picks from the request properties. A missing, empty or
     * unrecognised value falls back to the CreateMap default from the driver's property template,
     * which is stored as a Short.
     */
    private int readCreateMapOption(HsqlProperties requestProperties) {
        int moder = -1;
        String value = PropertyValues.getFirstValue(requestProperties.getProperties());
        if (value != null && !value.isEmpty()) {
            moder = indexOfCreateMapValue(value);
        }
        if (moder == -1) {
            moder = ((Short) findPropertyDefs(this.factory.getDriver())
                    .getTemplate()
                    .findByName("CreateMap")
                    .getDefaultValue()).intValue();
        }
        return moder;
    }

    public DatabaseMetadata getMetaMap() {
        return this.metaMap;
    }

    public MetaMapInfo getAdapter() {
        return this.adapter;
    }

    /**
     * First copies packages present only in the previous metadata into the new one and re-parents
     * them. Then each package and object that existed before is marked not new, and previous-only
     * objects are added too. Columns of matching objects are merged by diffColumns. Returns true
     * when anything new appeared or columns changed.
     */
    public boolean diffSchemas(NativeMetaDatabase prevNativeMetaData, NativeMetaDatabase nativeMetaData) {
        if (this.logBuilder.isFineLoggable()) {
            this.logBuilder.startLogMessage();
            this.logBuilder.addText(")|( Schema diffing");
            this.logBuilder.log(Level.FINE, "MetaDatabase");
        }

        boolean diff = false;
        int pkgCount = prevNativeMetaData.getPackageCount();
        for (int i = 0; i < pkgCount; i++) {
            MetaPackage temp = prevNativeMetaData.getPackage(i);
            MetaPackage existing = nativeMetaData.getPackage(temp.name);
            if (existing == null) {
                temp.database = nativeMetaData;
                nativeMetaData.addPackage(temp);
            }
        }
        // Recounted because the first loop may have added packages.
        pkgCount = nativeMetaData.getPackageCount();
        for (int p = 0; p < pkgCount; p++) {
            MetaPackage newPackage = nativeMetaData.getPackage(p);
            MetaPackage existing = prevNativeMetaData.getPackage(newPackage.name);
            if (existing == null) {
                diff = true;
                continue;
            }
            newPackage.setNew(false);
            int objCount = existing.getObjectCount();
            for (int o = 0; o < objCount; o++) {
                MetaObject temp = existing.getObject(o);
                MetaObject e = newPackage.getObjectByName(temp.name);
                if (e == null) {
                    temp.metaPackage = newPackage;
                    newPackage.addObject(temp);
                }
            }
            objCount = newPackage.getObjectCount();
            for (int s = 0; s < objCount; s++) {
                MetaObject newStruct = newPackage.getObject(s);
                MetaObject struct = existing.getObjectByName(newStruct.name);
                if (struct == null) {
                    diff = true;
                    continue;
                }
                newStruct.setNew(false);
                diff |= diffColumns(struct, newStruct);
            }
        }
        return diff;
    }

    /**
     * Inside a complex variant parent, children are keyed by their native type, so alternatives of
     * one field match by type. Everywhere else it returns null and callers key by field name.
     */
    private String getComplexTypeName(MetaNode node) {
        String name = null;
        MetaNode parent = node.getParentField();

        boolean inVariant = false;
        if (parent != null) {
            // The parent is cast to MetadataField only after isComplex confirms it, so simple
            // parents are never cast.
            inVariant = parent.isComplex() && ((MetadataField) parent).getKind().getTypeOrdinal() == ColumnType.variantOrdinal;
        }
        if (inVariant) {
            if (node.isComplex()) {
                name = ((MetadataField) node).getNativeTypeName();
            } else {
                name = ((NativeField) node).getNativeType();
            }
        }
        return name;
    }

    /**
     * Rebuilds right's children in left's order, keeping left-only columns and substituting
     * matched right columns, then appends right-only columns marked new. Returns true when right
     * has more children, a simple column became complex, or a nested merge found a difference.
     */
    boolean diffColumns(MetadataNode left, MetadataNode right) {
        int leftCount = left.getChildren().size();
        int rightCount = right.getChildren().size();

        HashMap<String, MetaNode> temp = new HashMap<>();

        ArrayList<MetaNode> newDef = new ArrayList<>();

        for (int i = 0; i < rightCount; i++) {
            MetaNode rightCol = right.getChild(i);
            String name = getComplexTypeName(rightCol);

            if (name == null) {
                name = rightCol.getFieldName();
            }
            // Duplicate keys overwrite each other, so only the last right child with a given key
            // can be matched.
            temp.put(name, rightCol);
        }

        boolean diff = (leftCount < rightCount);
        for (int j = 0; j < leftCount; j++) {
            MetaNode leftCol = left.getChild(j);
            String name = getComplexTypeName(leftCol);

            if (name == null) {
                name = leftCol.getFieldName();
            }
            MetaNode rightCol = temp.remove(name);
            if (rightCol == null) {
                newDef.add(left.getChild(j));
                continue;
            }
            newDef.add(rightCol);

            // 0: both complex, 1: simple -> complex, 2: complex -> simple, 3: both simple
            int ordinal = (leftCol.isComplex() ? 0 : 1) + (rightCol.isComplex() ? 0 : 2);
            switch (ordinal) {
                case 0: {
                    MetadataField leftField = (MetadataField) leftCol;
                    MetadataField rightField = (MetadataField) rightCol;
                    // The same kind merges recursively. A change to VARIANT marks the column
                    // changed and requires a variant alternative of the old kind, failing with
                    // 9931 if none exists; other kind changes mark nothing.
                    if (leftField.getKind() == rightField.getKind()) {
                        rightCol.setNew(false);
                        diff |= diffColumns(leftField, rightField);
                        break;
                    }
                    if (rightField.getKind() == TypeKind.VARIANT) {
                        rightCol.setNew(false);
                        rightCol.setChanged(true);
                        MetaNode alternative = rightField.findVariantChild(leftField.getKind().getTypeOrdinal());
                        if (alternative == null) {
                            throw PhoenixErrorFactory.createWithArgs(9931, new Object[] { leftCol, rightCol });
                        }
                        alternative.setNew(false);
                        alternative.setChanged(true);
                    }
                    break;
                }
                // A simple column that became complex needs a variant alternative of the simple
                // ordinal to carry over; otherwise 9931.
                case 1: {
                    diff = true;
                    MetaNode newCol = ((MetadataField) rightCol).findVariantChild(ColumnType.simpleOrdinal);
                    if (newCol != null) {
                        newCol.setNew(false);
                        newCol.setChanged(true);
                        break;
                    }
                    throw PhoenixErrorFactory.createWithArgs(9931, new Object[] { leftCol, rightCol });
                }
                // A complex column turning simple cannot be merged and always fails with 9931.
                case 2:
                    throw PhoenixErrorFactory.createWithArgs(9931, new Object[] { leftCol, rightCol });
                // Both simple: the column is kept as not new, and no type comparison is made here.
                default:
                    rightCol.setNew(false);
                    break;
            }
        }
        // Right-only columns are added last in HashMap iteration order, which need not match their
        // original order.
        for (MetaNode column : temp.values()) {
            column.setNew(true);
            newDef.add(column);
        }

        right.addChildren(newDef);
        return diff;
    }

    public int getCreateMapMode() {
        return this.createMapMode;
    }

    public void setCreateMapMode(int createMapMode) {
        this.createMapMode = createMapMode;
    }

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
