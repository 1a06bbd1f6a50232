package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.HsqlProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.StreamSource;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.FileLocator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RequestPool;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.OrderedProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ColumnInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.AbstractPhoenixProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.PropertyConfig;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.ConnectionPropertyKeys;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumberUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.BaseConnector;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.ExpressionVisitor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.Schema;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnRef;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.Catalog;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ConfigFileStore;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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

/**
 * Holds the map, the user definitions and the data source access
 * of a metadata database.
 */
public class MetaDatabase extends AbstractColumn implements ConfigFormat {

 static String footprint = "$Revision$";

 /**
  * Suffixes of the files that make up a map
  */
 private static final String[] FILE_SUFFIXES = {".config", ".log", ".script", ".cache", ".properties", ".backup", ".app.log",
   ".rest"};

 public String getNativeMetadataTimestamp() {
  return timestamp;
 }

 public void setNativeMetadataTimestamp(String timestamp) {
  this.timestamp = timestamp;
 }

 public boolean isPurePassthrough() {
  return factory.isPurePassthrough();
 }

 private Object[] requestArgs = new Object[0];

 private String timestamp;

 private boolean opened;

 /**
  * Relative root name of external metadata and data files
  */
 final String baseName;

 private final String driverName;

 /**
  * Full path name of MetaData file
  */
 final String configFileName;

 /**
  * The map
  */
 MetaMap metaMap;
 /**
  * The Schema
  */
 MetaSchema schema;

 public MapDatabaseIO mapDatabase;

 /**
  * Users defined by this database (independent of data sources)
  */
 UserDefinition[] userDefinitions;

 final HashMap<String, TableEntry> tableCache = new HashMap<String, TableEntry>();

 final HashMap<String, UserDefinition> users = new HashMap<String, UserDefinition>();
 private int previousCreateMap;

 private int refreshMode;

 private int version;

 private UserDefinition defaultUser;

 final LogBuilder logBuilder;

 public final ExceptionFactory exceptions;

 private Catalog catalog;

 private final Map<String, ColumnInfo> tableMap;

 DriverApiBase factory;

 private final RequestPool requestPool;

 private boolean sharedConfig;

 /**
  * Keyed without case, so "Foo" and "FOO" name the same driver. All reads and writes lock this
  * map.
  */
 private static final Map<String, DriverEntry> DRIVERS = new TreeMap<String, DriverEntry>(String.CASE_INSENSITIVE_ORDER);

 private static final Map<String, OrderedProperties> PROPERTIES = new TreeMap<String, OrderedProperties>(String.CASE_INSENSITIVE_ORDER);

 /**
  * The driver must already be registered, because factoryFor returns null otherwise and the next
  * steps use the result.
  */
 public MetaDatabase(String driverNameArg, String driverNameValue, String baseNameValue) {
  super();
  logBuilder = new LogBuilder(Logger.getLogger("datadirect.cloud.sql."+driverNameValue));
  exceptions = new ExceptionFactory(driverNameArg, logBuilder);
  driverName = driverNameValue;
  baseName = baseNameValue;
  this.configFileName = this.baseName + ".config";
  this.mapDatabase = null;
  factory = factoryFor(driverNameArg);
  //setup request pools
  requestPool = factory.createRequestPool();
  tableMap= new LinkedHashMap<String, ColumnInfo>();
 }

 /**
  * Only the logger and exception factory are set up; the names, request pool, factory and table
  * map stay null.
  */
 public MetaDatabase(String driverNameArg) {
  requestPool = null;
  driverName = null;
  logBuilder = new LogBuilder(Logger.getLogger("datadirect.cloud.sql." + "test"));
  exceptions = new ExceptionFactory(driverNameArg, logBuilder);
  baseName = null;
  configFileName = null;
  tableMap = null;
 }

 /**
  * Returns the request pool
  * @return RequestPool
  */
 public RequestPool getRequestPool() {
  return requestPool;
 }

 LogBuilder getLogBuilder() {
  return logBuilder;
 }

 public DriverApiBase getFactory() {
  return factory;
 }

 public String getBaseName() {
  return baseName;
 }

 public final Map<String, ColumnInfo> getTableMap() {
  return tableMap;
 }

 /**
  * Defines the class used to encapsulate the driver for an adapter.
  */
 private static class DriverEntry {

  private final Class<? extends BaseDriver> driverClass;
  private final DriverApiBase driverApi;
  private final AbstractPhoenixProperties props;
  private final PropertyConfig propertyConfig;
  private final Class<? extends BaseConnector> connectorClass;
  private final Class<? extends ExpressionVisitor> queryVisitorClass;
  private final OrderedProperties options;
  private final String buildId;

  private DriverEntry(String driverName,
    DriverApiBase driverApi,
    AbstractPhoenixProperties props,
    PropertyConfig propertyConfig,
    Class<? extends BaseConnector> connectorClass,
    Class<? extends ExpressionVisitor> queryVisitorClass) {
   // The class name is the fixed package prefix, the lower-case name, '.', the name and "Driver";
   // for "Foo" that is <prefix>.foo.FooDriver.
   final String driverClassName = "com.zalmeto.aperturedatastudio.jdbc." + driverName.toLowerCase()
     + '.' + driverName + "Driver";

   try {

    this.driverApi = driverApi;
    this.props = props;
    this.propertyConfig = propertyConfig;
    this.connectorClass = connectorClass;
    this.queryVisitorClass = queryVisitorClass;
    this.driverClass = (Class<? extends BaseDriver>) Class.forName(driverClassName);
    // A properties entry already held in PROPERTIES is taken over and removed. Otherwise
    // <lowercase name>.properties is loaded next to the driver class.
    OrderedProperties p = PROPERTIES.get(driverName);

    if (p == null) {
     final StreamSource stream = new StreamSource(driverClass, driverName.toLowerCase() + ".properties");

     options = new OrderedProperties(stream);
    } else {
     PROPERTIES.remove(driverName);
     this.options = p;
    }
    // A driver whose properties lack "buildid" reports "????".
    buildId = options.getString("buildid", "????");
   } catch (ClassNotFoundException e2) {
    // A missing driver class is error 9970; any other setup failure becomes SqlException HY000
    // 6013.
    throw ExceptionFactory.newException(null, e2, 9970, new Object[]{driverClassName});
   } catch (Exception e) {
    throw new SqlException(e, e.getMessage(), "HY000", 6013);
   }
  }

 }

 /**
  * Registers a driver with the environment
  */
 public static synchronized void register(String driverNameArg,
   DriverApiBase driverApi,
   AbstractPhoenixProperties phoenixProperties,
   PropertyConfig propertyConfig,
   Class<? extends BaseConnector> connectorClass,
   Class<? extends ExpressionVisitor> queryVisitorClass) {
  // The first registration of a name wins; later calls with the same name are ignored.
  synchronized (DRIVERS) {
   DriverEntry entry = DRIVERS.get(driverNameArg);
   if (entry == null) {
    entry = new DriverEntry(driverNameArg,
      driverApi,
      phoenixProperties,
      propertyConfig,
      connectorClass,
      queryVisitorClass);
    DRIVERS.put(driverNameArg, entry);
   }
  }
 }

 /**
  * Finds the factory for the driver with the given name
  * @param adapterName the name of the driver
  * @return the factory with that name or null
  */
 public static DriverApiBase factoryFor(String adapterName) {
  synchronized (DRIVERS) {
   final DriverEntry entry = DRIVERS.get(adapterName);
   return entry == null ? null : entry.driverApi;
  }
 }

 /**
  * Finds the factory for the given driver instance
  * @param driver driver instance
  * @return the factory for the driver instance or null
  */
 public static DriverApiBase factoryForDriver(BaseDriver driver) {
  final String driverClassName = driver.getClass().getName();

  synchronized (DRIVERS) {
   for (DriverEntry entry : DRIVERS.values()) {
    if (driverClassName.equals(entry.driverClass.getName())) {
     return entry.driverApi;
    }
   }
  }
  return null;
 }

 /**
  * Find the properties for the driver with the given name
  * @param adapterName the name of the driver
  * @return the properties or null
  */
 public static AbstractPhoenixProperties propertiesFor(String adapterName) {
  synchronized (DRIVERS) {
   final DriverEntry entry = DRIVERS.get(adapterName);
   return entry == null ? null : entry.props;
  }
 }

 /**
  * Find the property configuration for the driver with the given name.
  * @param adapterName the name of the driver
  * @return the property configuration or null
  */
 public static PropertyConfig propertyConfigFor(String adapterName) {
  synchronized (DRIVERS) {
   final DriverEntry entry = DRIVERS.get(adapterName);
   return entry == null ? null : entry.propertyConfig;
  }
 }

 /**
  * Returns the Connector class for the named driver
  * @param adapterName the name of the driver
  * @return the Connector class or null
  */
 public static Class<? extends BaseConnector> connectorFor(String adapterName) {
  synchronized (DRIVERS) {
   final DriverEntry entry = DRIVERS.get(adapterName);
   return entry == null ? null : entry.connectorClass;
  }
 }

 public static Class<? extends ExpressionVisitor> queryVisitorFor(String adapterName) {
  synchronized (DRIVERS) {
   final DriverEntry entry = DRIVERS.get(adapterName);
   return entry == null ? null : entry.queryVisitorClass;
  }
 }

 /**
  * Locates the options for the named driver.
  * @param adapterName the name of the driver
  * @return the driver options or null
  */
 public static OrderedProperties optionsFor(String adapterName) {
  synchronized (DRIVERS) {
   final DriverEntry entry = DRIVERS.get(adapterName);
   OrderedProperties properties = null;

   // An unregistered driver's options are read from its properties file on every call and are not
   // cached.
   if (entry == null) {
    properties = PROPERTIES.get(adapterName);

    if (properties == null) {
     try {
      final Class<?> c = Class.forName("com.zalmeto.aperturedatastudio.jdbc." + adapterName.toLowerCase()
        + '.' + adapterName + "Driver");
      final StreamSource stream = new StreamSource(c, adapterName.toLowerCase() + ".properties");

      properties = new OrderedProperties(stream);
     } catch (Exception e) {
      throw new SqlException(e, e.getMessage(), "HY000", 6013);
     }
    }
   } else {
    properties = entry.options;
   }
   return properties;
  }
 }

 /**
  * Returns the build id for this driver
  * @param adapterName the name of this driver
  * @return the build id or a default build id
  */
 public static String buildIdFor(String adapterName) {
  synchronized (DRIVERS) {
   final DriverEntry entry = DRIVERS.get(adapterName);
   return entry == null ? "????" : entry.buildId;
  }
 }

 /**
  * Returns the JDBC driver class for the named adapter
  * @param adapterName the name of the driver
  * @return the Driver class
  */
 public static Class<? extends BaseDriver> driverClassFor(String adapterName) {
  synchronized (DRIVERS) {
   final DriverEntry entry = DRIVERS.get(adapterName);
   if (entry != null)
    return entry.driverClass;
  }

  // An unregistered adapter's class is loaded by name outside the lock.
  final String driverClassName = "com.zalmeto.aperturedatastudio.jdbc." + adapterName.toLowerCase()
    + '.' + adapterName + "Driver";

  try {
   return (Class<? extends BaseDriver>) Class.forName(driverClassName);
  } catch (ClassNotFoundException e) {
   throw ExceptionFactory.newException(null, e, 9970,
     new Object[]{driverClassName});
  }
 }

 /**
  * Returns an array containing the names of all of the registered drivers
  * @return array containing all of the registered driver names
  */
 public static String[] registeredNames() {
  synchronized (DRIVERS) {
   // Names come out in case-insensitive order.
   final String[] names = new String[DRIVERS.size()];
   int i = 0;

   for (String s : DRIVERS.keySet()) {
    names[i++] = s;
   }
   return names;
  }
 }

 private String sessionUser = null;

 /**
  * Opens the map, creating or refreshing it when required.
  *
  * @param p connection properties
  * @param catParam the catalog
  * @return the result context listing the map's tables
  */
 public ResultContext open(final HsqlProperties p, Catalog catParam) {

  PhoenixException warning = null;
  this.catalog = catParam;
  String cloudLoggerName = p.getProperty("JIT_LOGGER".toLowerCase());
  String cloudUser = p.getProperty("clouduser");
  if (cloudUser == null)
   cloudUser = "";
  cloudUser= factory.getEffectiveUser(cloudUser);
  String appSpecifiedOptions = p.getProperty("appspecifiedoptions");
  String cloudConnectionString = p.getProperty("cloudconnectionstring");
  String cloudConfigOptions = p.getProperty("cloudconfigoptions");
  String cloudSchema = p.getProperty("cloudschema");
  String cloudAdapter = p.getProperty("cloudadapter");

  // With no schema given, the adapter name is used, cased per UppercaseIdentifiers and the
  // driver's identifier case.
  if (StringUtils.isEmpty(cloudSchema)) {
   cloudSchema = cloudAdapter;
   final ConnectionOptions co = factory.getConfigOptions(cloudConfigOptions);
   if (co.getBoolean("UppercaseIdentifiers")) {
    cloudSchema = factory.useUpperCaseIdentifiers() ? cloudAdapter.toUpperCase() : cloudAdapter.toLowerCase();
   }
  }

  ConfigWriter configWriter = null;
  final ResultContext r = new ResultContext(driverName);
  final int refreshMode = refreshModeOf(p);
  final boolean isCreateNew = refreshMode == 1 || refreshMode == 3;
  boolean createMap = false;
  // true when the config file is (re)written by this call
  boolean newly_saved = false;
  List<Schema> schemas = null;

  try {
   if (!opened) {
    previousCreateMap = refreshMode;

    // True when no config file exists yet. This flag also decides whether the catch blocks delete
    // the config file, so only a file written by this call is removed on failure.
    newly_saved = !catParam.getFileStore().exists(configFileName);

    final DriverApiBase api = factoryFor(cloudAdapter);

    api.setDefaultDatabaseProperties(p);

    // The config is shared between users when the driver allows it or a request pool exists; only
    // then is the session user kept for loading.
    sharedConfig = api.allowUsersToShareConfig() || requestPool != null;
    sessionUser = sharedConfig ? cloudUser : null;

    final ConnectionOptions csOpts = api.getSessionOptions(cloudConnectionString);
    final ConnectionOptions coOpts = api.getConfigOptions(cloudConfigOptions);
    // An existing map opened in a create-new mode is wiped and rebuilt. The backup must run before
    // the delete.
    if (!newly_saved && isCreateNew) {
     if (csOpts.isTrue("BackupOnRefreshMap")) {
      backupFiles();
     }
     deleteMapFiles(cloudAdapter);
     newly_saved = true;
    }
    // If we haven't created the Map, do it now.
    if (newly_saved) {
     // Mode 0 never creates a map, so a missing config file is error 465.
     if (refreshMode == 0)   // CREATE_MAP_FALSE
     {
      throw ExceptionFactory.error(465, baseName);
     }
     final String csOptsStr = csOpts.toConfigString();
     final String coOptsStr = coOpts.toConfigString();

     configWriter = new ConfigWriter();
     createMap = writeConfigFile(catParam, configWriter, cloudAdapter, cloudUser, cloudSchema, csOptsStr, coOptsStr, schemas, coOpts);

    }
    try {
     ConfigLoader.load(this, catParam.getFileStore(), api, sessionUser, isCreateNew, csOpts, coOpts);
    } catch (PhoenixException e) {
     // Only code -9525 is handled here. The old file version is the text between "version of " and
     // ", but " in the message; for "...version of 1, but ..." it is "1".
     if (e.getCode() != -9525) throw e;
     String toMsg = e.getMessage();
     String fromOld_version = toMsg.substring(toMsg.indexOf("version of ")+"version of ".length(), toMsg.indexOf(", but "));
     if (csOpts.getBoolean("EnableSchemaMigration") &&
      api.allowFileVersionUpgrade(fromOld_version)) {
      try {
       // Version "1" keeps only the .config file. Other versions keep .config and .script. Every
       // other map file, the .native file included, is deleted.
       if ("1".equals(fromOld_version)) {
        deleteMapFiles(cloudAdapter, ".config");
       } else {
        deleteMapFiles(cloudAdapter, ".config", ".script");
       }
      } catch (SqlException Ex) {
       // Only -9089 stops the upgrade; other SqlException codes are not rethrown, and the config
       // is written again.
       if (Ex.getCode() == -9089) {
        throw ExceptionFactory.error(9089, "Auto Upgrade of Map files failed.");
       }
      }
      newly_saved = true; // the config file is written out again below
      final String csOptsStr = csOpts.toConfigString();
      final String coOptsStr = coOpts.toConfigString();
      configWriter = new ConfigWriter();
      createMap = writeConfigFile(catParam, configWriter, cloudAdapter, cloudUser, cloudSchema, csOptsStr, coOptsStr, schemas, coOpts);
      try {
       ConfigLoader.load(this, catParam.getFileStore(), api, sessionUser, isCreateNew, csOpts, coOpts);
      } catch (Exception e1) {
       throw ExceptionFactory.newException(null, e1, 9616);
      }
     } else {
      throw e;
     }
    } catch (Exception e) {
     throw ExceptionFactory.newException(null, e, 9617);
    }
    /* The configuration read from file will presumably be accurate (unless a file has been corrupted). See if we have conflicting options. */
    final ConnectionOptions dsOpts = factory.getConfigOptions(schema.getConfigOptionsString());
    final ConnectionOptions coalescedConfigOF = factory.coalesceConfigOptions(appSpecifiedOptions, dsOpts);

    // There is no mismatch check when the config was just written from these same options, or in
    // mode 0.
    if (!newly_saved && refreshMode != 0) {
     warning = checkConfigMismatch(coalescedConfigOF);

     /* If the caller has made it an error to have inconsistent configuration, issue the error and do not open. */
     if (warning != null && csOpts.getBoolean("ConfigOptionsMismatchIsError"))
      throw warning;
    }
   } else {
    // A map that is already open must be reopened in the same create mode it was first opened
    // with; otherwise error 9090.
    if (isCreateNew && (previousCreateMap != refreshMode)) {
     if (logBuilder.isLoggable(Level.CONFIG)) {
      logBuilder.startLogMessage();
      logBuilder.addLogPair("CONFIG_OPTIONS_MISMATCH", Integer.valueOf(3));
      logBuilder.addSection("createMap").addLogPair("old", Integer.valueOf(previousCreateMap))
        .addLogPair("new", Integer.valueOf(refreshMode)).endSection();
      logBuilder.log(Level.CONFIG, "MetaDatabase.open");
     }
     throw ErrorFactory.error(9090,
       new Object[] {"configuration", "\"createMap=" + previousCreateMap + "\" vs. \"createMap=" + refreshMode + '"'});
    }

    final ConnectionOptions dsOpts = factory.getConfigOptions(schema.getConfigOptionsString());
    final ConnectionOptions coalescedConfigOF = factory.coalesceConfigOptions(appSpecifiedOptions, dsOpts);

    if (refreshMode != 0) {
     warning = checkConfigMismatch(coalescedConfigOF);

     /* If the caller has made it an error to have inconsistent configuration, issue the error and do not open. */
     if (warning != null && factory.getSessionOptions(cloudConnectionString).getBoolean("ConfigOptionsMismatchIsError"))
      throw warning;
    }

   }

   final UserDefinition u = getUser(cloudUser);
   if (u == null) {
    throw ExceptionFactory.error(9037, cloudUser);
   }
   // The first successful open fixes the default user. Later opens by a different user, compared
   // without case, fail with 9038 unless the config is shared.
   if (opened) {
    final String defaultUserName = defaultUser.getName();

    // Other processes referencing this Map get to use whatever user was originally
    // specified.
    if (!defaultUserName.equalsIgnoreCase(cloudUser) && !sharedConfig) {
     throw ErrorFactory.error(9038, new Object[]{defaultUserName, cloudUser});
    }
   } else {
    defaultUser = u;
   }

   // Use the driver that connects for the session
   DriverApiBase factory;

   factory = factoryFor(cloudAdapter);

   // The stored session options come first and the caller's connection string follows, joined by
   // ';'. Comparing the stored options with this combination (line 599) fails the open with 9090
   // when the caller changes a stored session option; a port change is tolerated when
   // AllowPortChange is set.
   final StringBuilder url = new StringBuilder();
   url.append(schema.getSessionOptionsString());
   url.append(";");
   url.append(cloudConnectionString);

   final ConnectionOptions confopt = factory.getSessionOptions(url.toString());
   final ConnectionOptions confServerId_session_options = factory.getSessionOptions(schema.getSessionOptionsString());

   final String mismatchReason = compareOptions(1, confServerId_session_options.toOptionString(), confopt.toOptionString(), confopt.getBoolean("AllowPortChange"));

   if (mismatchReason != null)
    throw ErrorFactory.error(9090,
      new Object[] {"session", mismatchReason});

   final ConnectionOptions configOptions = this.factory.coalesceConfigOptions(appSpecifiedOptions, factory.getConfigOptions(schema.getConfigOptionsString()));
   final RestSession s = factory.createSession(r, confopt, configOptions, this);
   s.setConnectionId(p.getProperty("__connectionid"));
   if (opened) {
    s.setMetaMap(metaMap);
   }
   s.setJITLoggerName(cloudLoggerName);

   // The session is opened before any map loading because refreshing reads native metadata through
   // it.
   s.openInternal();
   if (!opened) {
    boolean refreshSchema = confopt.getBoolean("RefreshSchema");

    // Options changed while the session was opening are written back before the map is loaded.
    if (configOptions.isConfigChanged()) {
     if (configWriter == null) {
      configWriter = new ConfigWriter();
     }
     writeConfigFile(catParam, configWriter, cloudAdapter, cloudUser, cloudSchema, confopt.toConfigString(), configOptions.toConfigString(), schemas, configOptions);
     configOptions.setConfigChanged(false);
    }
    if (configOptions.isRefreshRequested()) {
     refreshSchema = true;
     configOptions.setRefreshRequested(false);
    }
    /* Check if the database's native metadata has been updated */
    if (!refreshSchema && refreshMode != 0) {
     refreshSchema = s.needNativeMetadataRefresh(metaMap != null ? metaMap.getNativeMetadataTimestamp() : timestamp);
    }
    Integer ic = configOptions.getInteger("IdentifierCase");
    if (ic == null) {
     ic = factory.useUpperCaseIdentifiers() ? 0 : 1;
    }
    catParam.setIdentifierCase(ic);
    /* Load in the MetaData, creating it if necessary */
    try {
     // A refresh of an existing map first asks the driver for permission and optionally makes a
     // backup, before the load below.
     if (refreshSchema && !newly_saved) {
      final PhoenixException refused = s.getFactory().allowRefreshMap(this);
      if (refused != null)
       throw refused;
      if (s.getOptions().getBoolean("BackupOnRefreshMap"))
       backupFiles();
      refreshMap(s, false, s.getAdditiveOnlyRefreshMap(), null, catParam);
     }
    } catch (Exception e) {
     throw ExceptionFactory.newException(null, e, 9618);
    }
    // This load always runs on first open. With refreshSchema true, createLocks is true, and
    // loadNativeMetadata then skips any persisted native file.
    try {
     refreshMap(s, refreshSchema, s.getAdditiveOnlyRefreshMap(), null, catParam);
    } catch (PhoenixException e) {
     throw e;
    } catch (Exception e) {
     throw ExceptionFactory.newException(null, e, 9619);
    }
    // After a create or refresh, the primary schema name becomes the map name and the default
    // user's schema, and the config file is rewritten with it.
    if (createMap || refreshSchema || configOptions.isConfigChanged()) {
     final List<Schema> concreteSchemas = new LinkedList<Schema>();

     final String newName = metaMap.getPrimarySchema().name;

     defaultUser.setDefaultSchema(newName);
     metaMap.setName(newName);
     if (configWriter == null) {
      configWriter = new ConfigWriter();
     }
     writeConfigFile(catParam, configWriter, cloudAdapter, cloudUser, newName, confopt.toConfigString(), configOptions.toConfigString(), concreteSchemas, configOptions);
     configOptions.setConfigChanged(false);
    }
    s.setMetaMap(metaMap);
   }
   int numM = metaMap.getTableCount();
   for (int ndx = 0; ndx < numM; ndx++) {
    r.addTable(s, metaMap.getTable(ndx).getName());
   }
   if (warning != null) {
    warning.setDetail("01000");
    s.addWarning(warning);
    s.addWarning(ExceptionFactory.error(9094));
   }
   // Set only after full success, so a failed first open leaves the next call on the first-open
   // path.
   opened = true;
   return r;

  } catch (SqlException he) {
   // Clean up on failure.
   if (newly_saved) {
    try {
     catParam.getFileStore().delete(configFileName);
    } catch (Throwable t) {
     if (logBuilder.isLoggable(Level.CONFIG)) {
      logBuilder.startLogMessage("failed cleanup of config file");

      logBuilder.log(Level.CONFIG, "MetaDatabase.open", t);
     }
    }
   }
   if (logBuilder.isLoggable(Level.CONFIG)) {
    logBuilder.log(Level.CONFIG, "MetaDatabase.open.he", he);
   }

   throw he;

  } catch (Exception e) {
   // Clean up on failure.
   if (newly_saved) {
    try {
     catParam.getFileStore().delete(configFileName);
    } catch (Throwable t) {
     if (logBuilder.isLoggable(Level.CONFIG)) {
      logBuilder.startLogMessage("failed cleanup of config file");

      logBuilder.log(Level.CONFIG, "MetaDatabase.open", t);
     }
    }
   }
   if (logBuilder.isLoggable(Level.CONFIG)) {
    logBuilder.log(Level.CONFIG, "MetaDatabase.open.e", e);
   }
   // A SqlException above is rethrown unchanged; any other failure is wrapped as error 458.
   throw ExceptionFactory.error(e, 458, null);
  }
 }

 // delete the map files, except those with the given suffixes
 protected void deleteMapFiles(String adapter, String... skipValues) {
  final List<String> files = new ArrayList<String>();

  final List<String> skips = Arrays.asList(skipValues);
  for (String s : FILE_SUFFIXES) {
   if (!skips.contains(s)) {
    files.add(baseName + s);
   }

  }

  // native files to delete
  if (!skips.contains(".native"))
   files.add(baseName + '.' + adapter.toUpperCase() + ".native");

  this.checkDeletable(files);

 }

 /**
  * Compares the list of options (relevant to
  * user connections) with other source of options.
  *
  * @param optionsType @return a description of the changed options or null if nothing was different.
  */
 public String compareOptions(int optionsType, String oldOptions, String newOptions, boolean checkPort) {
  // Identical strings return at once, so nothing is logged in that case.
  if (oldOptions.equals(newOptions)) {
   return null;
  }

  boolean booyah = false;
  StringBuilder old = null;
  StringBuilder newStr = null;

  int o = 0;
  int n = 0;

  // Options are paired by position, not by name, so both strings must list their options in the
  // same order to be compared key by key. Once the shorter string runs out, the rest of the longer
  // one is not visited.
  while (o < oldOptions.length() && n < newOptions.length()) {
   int oEnd = findSemicolon(oldOptions, o);
   int nEnd = findSemicolon(newOptions, n);
   final String op = oldOptions.substring(o, oEnd);
   final String np = newOptions.substring(n, nEnd);

   if (!op.equals(np)) {
    boolean reallyDifferent = true;
    String oName = keyOf(op);
    String nName = keyOf(np);
    String oVal = valueOf(op);
    String nVal = valueOf(np);

    if (oName.equals(nName)) {
     // We've got a value mismatch.
     if (oName.equals("PORTNUMBER") && checkPort) {
      reallyDifferent = false;
     } else {
      if (!booyah) {
       logMismatch(optionsType);

       booyah = true;
      }
      logBuilder.addSection(oName).addLogPair("old", oVal).addLogPair("new", nVal).endSection();
     }

     // A SchemaMap value differs only if it still differs after ".config" is removed from one
     // side, so "m.config" and "m" count as equal. The mismatch has already been logged above at
     // this point.
     if (oName.equals("SchemaMap".toUpperCase())) {

      // Remove the ".config" on whichever one has it.
      if (oVal.endsWith(".config"))
       oVal = oVal.substring(0, oVal.length() - ".config".length());
      else if (nVal.endsWith(".config"))
       nVal = nVal.substring(0, nVal.length() - ".config".length());
      if (oVal.equals(nVal))
       reallyDifferent = false;
     }
    } else {
     if (!booyah) {
      logMismatch(optionsType);
      booyah = true;
     }
     logBuilder.addSection(oName).addLogPair("old", oVal).endSection();
     logBuilder.addSection(nName).addLogPair("new", nVal).endSection();
    }
    if (reallyDifferent) {
     if (old == null)
      old = new StringBuilder(oldOptions.length());
     else
      old.append(';');
     if (newStr == null)
      newStr = new StringBuilder(newOptions.length());
     else
      newStr.append(';');

     old.append(op);
     newStr.append(np);
    }
   }
   // Steps past the ';'. At the last option the end index equals the length, so o becomes length +
   // 1 and the loop ends.
   o = oEnd + 1;
   n = nEnd + 1;
  }
  if (logBuilder.isLoggable(Level.CONFIG)) {
   logBuilder.log(Level.CONFIG, "MetaDatabase.open");
  }

  if (old != null) {
   // Only the differing options are reported. For "A=1;B=2" against "A=1;B=3" the result is:
   // Existing: "B=2", Specified: "B=3".
   return "Existing: \"" + old.toString() + "\", Specified: \"" + newStr.toString() + '"';
  }

  return null;
 }

 private void logMismatch(int optionType) {
  if (logBuilder.isLoggable(Level.CONFIG)) {
   logBuilder.startLogMessage().addLogPair("CONFIG_OPTIONS_MISMATCH", Integer.valueOf(optionType));
   if (schema != null) {
    logBuilder.addLogPair("adapter", schema.getAdapterName()).addLogPair("name", schema.getName());
   }
  }
 }

 /**
  * With no '=' the whole option is its key, and valueOf then returns the whole option too, because
  * indexOf gives -1 and the value starts at 0.
  */
 private static String keyOf(String op) {
  int index = op.indexOf('=');
  return index == -1 ? op : op.substring(0, index);
 }

 private static String valueOf(String op) {
  return op.substring(op.indexOf('=') + 1);
 }

 // index of the next ';' outside of quotes and braces
 private static int findSemicolon(String String, int i) {
  char delimiter = ' ';
  while (i < String.length()) {
   char c = String.charAt(i);
   if (delimiter == ' ') {
    if (c == ';') {
     return i;
    } else if (c == '\'' || c == '\"' || c == '{') {
     delimiter = c == '{' ? '}' : c;
    }
   } else if (delimiter == c) {
    delimiter = ' ';
   }
   i++;
  }
  return String.length();
 }

 /**
  * Loads the native metadata and rebuilds the map.
  */
 private void refreshMap(RestSession s, boolean createLocks, boolean createMap, HashMap<String, Integer> schemaMap, Catalog cat) {
  loadNativeMetadata(this, this.baseName, s, createLocks, createMap, schemaMap, cat);
 }

 private static void loadNativeMetadata(MetaDatabase id, String file_prefix, RestSession session,
   boolean createLocks, boolean createMap, HashMap<String, Integer> schemaMap, Catalog catalog) {

  final DriverApiBase factory = session.getFactory();
  ConnectionOptions configOptions = factory.getConfigOptions(id.schema.getConfigOptionsString());

  String fileName = null;
  String userMsgName = null;
  try {
   final ConfigFileStore zfs = catalog.getFileStore();

   AbstractNativeMetaData oldNativeMetaData = id.metaMap == null ? null : id.metaMap.nativeMetaData;
   AbstractNativeMetaData nat = factory.createNativeMetaData(id, configOptions);
   nat.setup(session);

   fileName = file_prefix + '.' + factory.getDriver().toUpperCase() + ".native";

   boolean warmStart = false;
   final boolean isPersistNativeFile = nat.getPersistNativeFile();

   // A warm start reads the persisted native file only when persisting is on, the file exists, no
   // locks are requested and no table subset is given.
   if (isPersistNativeFile && zfs.exists(fileName) && !createLocks && schemaMap == null) {
    factory.getSchemaCacheMigrator(catalog.getFileStore(), id.logBuilder).migrate(fileName, configOptions);

    if (id.logBuilder.isFineLoggable()) {
     id.logBuilder.startLogMessage();

     id.logBuilder.addText(")|( Reading " + ".native");
     id.logBuilder.log(Level.FINE, "MetaDatabase.loadNativeFileInternal");
    }
    try (InputStream nativeInput = catalog.getFileStore().getInputStream(fileName)) {
     warmStart = nat.initialize(nativeInput, file_prefix);
    }
   }

   boolean diffSchemas = false;
   if (!warmStart) {
    if (id.logBuilder.isFineLoggable()) {
     id.logBuilder.startLogMessage();
     id.logBuilder.addText(")|( Creating Metadata");
     id.logBuilder.log(Level.FINE, "MetaDatabase");
    }
    // With createMap true the native metadata is built additively, and the old metadata, if any,
    // is merged in by diffSchemas.
    if (!createMap) nat.initializeNativeMetaData(session);
    else {
     //hook for additive refresh
     nat.initializeNativeMetaDataWithAdditiveOption(session, createMap);
     diffSchemas = oldNativeMetaData != null;
    }
   }

   nat.postInitialize(session, id.schema.getNativeOptions());

   if (diffSchemas) {
    id.diffSchemas(oldNativeMetaData, nat);
   }

   // The native file is written only after a cold start. A failed write deletes the partial file
   // and rethrows.
   if (!warmStart && isPersistNativeFile) {
    int mode = ConfigFileStore.getFileMode(fileName, configOptions);
    try {
     try (OutputStream out = new BufferedOutputStream(zfs.getOutputStream(fileName, mode), 16384)) {
      nat.persistToStream(out);
     }
    } catch (Exception e) {
     zfs.delete(fileName);
     throw e;
    }
   }

   //Access the target DB to get the Authenticate result token for building map.
   if (session.deferAuthentication()) {
    if (session.getAuthenticationModel().authenticationPending()) {
     session.getAuthenticationModel().authenticate(session);

     session.doHealthCheck();
    }
   }

   final MetaMapBuilder builder = factory.createMetaMapBuilder();

   builder.setConfigOptions(configOptions).setMetaNative(nat).setMetaDatabase(id);

   builder.initialize(session);

   if (id.logBuilder.isFineLoggable()) {
    id.logBuilder.startLogMessage();

    id.logBuilder.addText(")|( Normalizing");
    id.logBuilder.log(Level.FINE, "MetaDatabase");
   }

   try {
    id.metaMap = builder.build(session);
   } catch (PhoenixException e) {
    throw e;
   } catch (Exception e) {
    throw ExceptionFactory.newException(null, e, 9620);
   }
   nat.schemaCompletedAction(session);

   String sampleOut = System.getProperty("dd.dita");
   if (sampleOut != null) {
    File outDir = FileLocator.locate(sampleOut, null);
    if (outDir.isDirectory()) {
     DitaWriter TI = new DitaWriter();
     sampleOut = TI.write(outDir, id, System.getProperty("dd.long"));
     System.setProperty("dd.emit", sampleOut);
    }
   }
   // Persist MetaMap
   if (configOptions.getBoolean("PersistMetaMap")) {
    OutputStream out = null;
    try {
     final String fileMap = file_prefix + '.' + id.schema.getName() + ".map";
     out = new BufferedOutputStream(zfs.getOutputStream(fileMap, 0), 16384);

     id.metaMap.persistToStream(out);
     out.close();
     out = null;
    } catch (XMLStreamException xml) {
     xml.printStackTrace();
    } finally {
     if (out != null) {
      out.close();
      zfs.delete(file_prefix + '.' + id.schema.getName() + ".map");
     }
    }
   }
  } catch (FileNotFoundException e) {
   throw ExceptionFactory.error(e, 467, userMsgName == null ? fileName : userMsgName);
  } catch (IOException e) {
   throw ExceptionFactory.error(e, 452, userMsgName == null ? fileName : userMsgName);
  }
 }

 public void backupFiles() {
  // CREATE THE BACKUP NAME
  SimpleDateFormat formatter = new SimpleDateFormat("'.'yyyyMMddHHmmssSSS'.backup'");
  long date = System.currentTimeMillis();

  StringBuilder s = new StringBuilder(formatter.format(Long.valueOf(date)));
  final String ddStarConfig = baseName + ".config";
  final String backupDDStarConfig = ddStarConfig + s;

  String dbType = catalog.properties.getProperty("cloudadapter");
  final String ddStar = baseName + "." + dbType.toUpperCase() + ".native";
  final String backup = ddStar + s;

  catalog.getFileStore().copy(ddStarConfig, backupDDStarConfig, true);
  catalog.getFileStore().copy(ddStar, backup, true);
 }

 public void rewriteMap(Catalog cat, RestSession s) {

  String cloudUser = cat.properties.getProperty("clouduser");
  if (cloudUser == null)
   cloudUser = "";
  String cu = factory.getEffectiveUser(cloudUser);

  final String newName = metaMap.getPrimarySchema().name;

  defaultUser.setDefaultSchema(newName);
  metaMap.setName(newName);

  final ConfigWriter cw = new ConfigWriter();
  final String dbType = cat.properties.getProperty("cloudadapter");
  writeConfigFile(cat, cw, dbType, cu, newName, s.getOptions().toConfigString(), s.getConfigOptions().toConfigString(), null, s.getConfigOptions());
 }

 private boolean writeConfigFile(Catalog cat, ConfigWriter configWriter, String dbType, String user, String newName, String sessionOptions, String configOptions, List<Schema> schema, ConnectionOptions coOpts) {
  boolean created = false;
  try {
   OutputStream out = null;
   try {
    // Make sure that configFileName either does not exist or does but is an ordinary file
    if (cat.getFileStore().isFileSystem()) {
     final File f = new File(configFileName);
     if (f.exists()) {
      if (f.isDirectory()) {
       throw ExceptionFactory.error(9549);
      }
     } else {
      final File parentFile = f.getParentFile();

      if (null != parentFile) {
       if (parentFile.exists()) {
        if (!parentFile.isDirectory()) {
         throw ExceptionFactory.error(9550, parentFile.getPath());
        }
       } else {
        try {
         parentFile.mkdirs();
        } catch (Exception e2) {
         throw ExceptionFactory.error(e2, 9273, configFileName);
        }
       }
      }
     }
    }
    int mode = ConfigFileStore.getFileMode(configFileName, coOpts);
    out = new BufferedOutputStream(cat.getFileStore().getOutputStream(configFileName, mode), 16384);
    configWriter.write(this, dbType, user, newName, sessionOptions, configOptions, schema, out, coOpts);
    out.close();
    out = null;
    created = true;
   } finally {
    // Reached only when writing failed; the partial config file is deleted.
    if (out != null) {
     out.close();
     cat.getFileStore().delete(configFileName);
    }
   }
  } catch (FileNotFoundException e) {
   throw ExceptionFactory.error(e, 9273, configFileName);
  } catch (IOException e) {
   throw ExceptionFactory.error(e, 452, configFileName);
  }

  return created;
 }

 public void reloadMap (RestSession restSession, TableMeta table, boolean newly_saved,
   HashMap<String, Integer> tables) {
  refreshMap(restSession, newly_saved, false, tables, catalog);
  rewriteMap(catalog, restSession);
 }

 public void setRequestArgs(Object[] args) {
  requestArgs = args;
 }

 public Boolean isRefreshMapNew() {
  // Arguments start as an empty array; true only when they contain "REFRESH_MAP_NEW".
  return requestArgs != null && StringUtils.indexOf(requestArgs, "REFRESH_MAP_NEW") > -1;
 }

 public void refreshMapFor(RestSession session, boolean createLocks, boolean createMap) {
  PhoenixException warning = null;

  // Permission is checked only when both flags are set, while a backup is made when either is set.
  if (createLocks && createMap) {
   warning = session.getFactory().allowRefreshMap(this);

   if (warning != null)
    throw warning;
  }

  // Preserve the original, unedited files if requested.
  if ((createLocks || createMap) && session.getOptions().getBoolean("BackupOnRefreshMap"))
   backupFiles();

  //Reload configuration in case schemas being filtered were changed in the config file
  ConfigLoader.load(this, catalog.getFileStore(), session.getFactory(), sessionUser, false, session.getOptions(), session.getConfigOptions());

  refreshMap(session, createLocks, createMap, null, catalog);
  rewriteMap(catalog, session);
  session.setMetaMap(metaMap);
 }

 /**
  * Check for configuration options that differ from the config file.
  *
  * @return the mismatch error, or null if the options are consistent
  */
 private PhoenixException checkConfigMismatch(ConnectionOptions options) {
  final ConnectionOptions dsOpts = factory.getConfigOptions(schema.getConfigOptionsString());

  final String mismatchOptions = compareOptions(2, dsOpts.toOptionString(), options.toOptionString(), false);

  return mismatchOptions == null ? null : ErrorFactory.error(9090, new Object[] {"configuration", mismatchOptions});
 }

 /**
  * Return the schema name which should be prepended to this user's
  * non-qualified table references.
  *
  * @param user the user to effect the table name resolution
  * @return the schema name
  */
 public String getEffectiveDefaultSchemaName(String user) {
  // Lookup order: the user's own default schema, then the session default schema, then "PUBLIC".
  UserDefinition def = users.get(user);
  if (def != null) {
   String schemaName = def.getEffectiveDefaultSchema();
   if (schemaName != null) return schemaName;
  }
  final ColumnRef schema = catalog.schemaManager.getDefaultSchemaName();

  return schema != null ? schema.getSchemaName() : "PUBLIC";
 }

 /**
  * Returns the table with the given name
  *
  * @param table qualified table name
  * @return the table info or null
  */
 public TableMeta getTableInfo(String table) {
  return metaMap.tableIndex.get(table);
 }

 /**
  * Returns the user definition for the given user
  *
  * @param user user name
  * @return user definition or null
  */
 public UserDefinition getUser(String user) {
  return users.get(user);
 }

 /**
  * Returns the raw catalog.
  *
  * @return the catalog
  */
 public Catalog getCatalog() {
  return catalog;
 }

 /**
  * Returns a description of the given column
  *
  * @param ref the column to find
  * @return possibly null column info
  */
 public ColumnMetadata2 getColumnRef(ColumnRef ref) {
  TableMeta meta = getTableInfo(ref.table.name);
  return meta.getColumnByName(ref.name);
 }

 /**
  * Returns the description of the table at the given index
  *
  * @param index of the given table
  * @return the table information
  */
 public TableMeta getTableAt(int index) {
  return metaMap.tables[index];
 }

 /**
  * Returns the number of tables available in the map
  */
 public int getTableCount() {
  return metaMap.tables.length;
 }

 /**
  * @param index index of the user
  * @return the user definition at that index
  */
 public UserDefinition getUserAt(int index) {
  return userDefinitions[index];
 }

 /**
  * Returns the number of users in the map
  *
  * @return the number of users
  */
 public int getUserCount() {
  return userDefinitions.length;
 }

 /**
  * Deletes the given files, throwing an exception if one of them cannot be deleted.
  *
  * @param fList list of filenames to delete
  */
 private void checkDeletable(final List<String> fList) {
  final ConfigFileStore zFS = catalog.getFileStore();

  for (int idx = 0, siz = fList.size(); idx < siz; idx++) {
   String name = fList.get(idx);

   // A missing file is fine. An existing file that cannot be deleted stops the loop with 9089,
   // leaving earlier files already deleted.
   if (zFS.exists(name) && !zFS.delete(name)) {
    if (logBuilder.isLoggable(Level.FINE)) {
     logBuilder.log(Level.FINE, "CREATEMODE: Unable to delete: " + name);
    }

    throw ExceptionFactory.error(9089);
   }
  }
 }

 /**
  * Determines the refresh mode parsed from the current set of options..
  */
 private int refreshModeOf(HsqlProperties p) {
  // -1 means unset or unrecognised; the driver's CreateMap default, held as a Short, is used then.
  int value = -1;
  final String valuePropStr = PropertyUtils.getCreateMap(p.getProperties());
  if (valuePropStr != null && !valuePropStr.isEmpty()) {
   value = indexOfOption(valuePropStr);
  }
  if (value == -1) {
   value = ((Short) propertiesFor(factory.getDriver()).getTemplate().getOption("CreateMap").getDefaultValue()).intValue();
  }
  return value;
 }

 /**
  * A value name matches case-insensitively and yields its position. A number is accepted only when
  * it is a valid position; anything else gives -1.
  */
 private static int indexOfOption(String s) {
  for (int i = 0; i < ConnectionPropertyKeys.CREATE_MAP_VALUES.length; i++) {
   if (ConnectionPropertyKeys.CREATE_MAP_VALUES[i].equalsIgnoreCase(s)) return i;
  }

  int val = NumberUtils.toInt(s);

  return val >= 0 && val < ConnectionPropertyKeys.CREATE_MAP_VALUES.length ? val : -1;
 }

 public MetaMap getMetaMap() {
  return metaMap;
 }

 public MapDatabaseIO getMapInfo() {
  return mapDatabase;
 }

 public MetaSchema getSchema() {
  return schema;
 }

 /**
  * Compares newly created schema objects with the ones from the previous native metadata.
  * Packages and objects that only exist in the old metadata are carried over, objects present
  * in both are marked as not new and their fields are compared.
  *
  * @param oldNativeMetaData map from previous schema
  * @param newNativeMetaData map from new schema
  * @return true if there are differences in the old and new maps
  */
 public boolean diffSchemas(AbstractNativeMetaData oldNativeMetaData, AbstractNativeMetaData newNativeMetaData) {
  if (logBuilder.isFineLoggable()) {
   logBuilder.startLogMessage();

   logBuilder.addText(")|( Schema diffing");
   logBuilder.log(Level.FINE, "MetaDatabase");
  }
  boolean different = false;
  int schemas = oldNativeMetaData.getPackageCount();
  // Carry over packages that are no longer present
  for (int i = 0; i < schemas; i++) {
   MetaObjectStore schema = oldNativeMetaData.getPackage(i);
   MetaObjectStore newSchema = newNativeMetaData.getPackage(schema.name);
   if (newSchema == null) {
    schema.nativeMetaData = newNativeMetaData;
    newNativeMetaData.addPackage(schema);
   }
  }
  // The count is read again so packages carried over above are walked too.
  schemas = newNativeMetaData.getPackageCount();
  //For each schema in the the new set of packages, see if there are any new or different
  //resources
  for (int i = 0; i < schemas; i++) {
   MetaObjectStore newSchema = newNativeMetaData.getPackage(i);

   MetaObjectStore existingSchema = oldNativeMetaData.getPackage(newSchema.name);
   if (existingSchema == null) {
    different = true;
   } else {
    newSchema.setNew(false);
    int size = existingSchema.getObjectCount();
    for (int j = 0; j < size; j++) {
     MetaObject someResource = existingSchema.getMetaObject(j);
     //if that resource is not in the new set, add it
     if (newSchema.getMetaObject(someResource.name) == null) {
      // A carried-over object is moved under the new package so it stays reachable from the new
      // metadata.
      someResource.metaPackage = newSchema;
      newSchema.addMetaObject(someResource);
     }
    }

    size = newSchema.getObjectCount();
    for (int j = 0; j < size; j++) {
     MetaObject someType = newSchema.getMetaObject(j);
     MetaObject existingObject = existingSchema.getMetaObject(someType.name);
     //Nothing to compare them to,
     //mark as different
     if (existingObject == null) {
      different = true;
     } else {
      someType.setNew(false);
      different |= diffComplex(existingObject, someType);
     }
    }
   }
  }

  return different;
 }

 /**
  * Returns the native type name only when the parent is a complex field whose type is
  * NAMED_TYPE_CONTAINER; otherwise it returns null and callers fall back to the qualified name.
  */
 private String typeNameOf(AbstractMetaField field) {
  String N = null;
  AbstractMetaField p = field.getParentField();
  boolean china = false;
  if (p != null)
   china = p.isComplex()
     && ((MetaComplexField) p).getComplexType().getPxSqlType() == DataType.NAMED_TYPE_CONTAINER;
  if (china) {
   if (field.isComplex())
    N = ((MetaComplexField) field).getNativeTypeName();
   else
    N = ((MetaField) field).getNativeTypeName();
  }
  return N;
 }

 /**
  * Process differences within a complex data type. Old fields that exist in the new map are
  * marked as <em>not</em> new, and if both are complex, their contents are diffed.
  * Old fields absent from the new map are kept, and new fields without an old
  * counterpart are marked as new.
  *
  * @param oldRootItem   oldmap complex data type
  * @param newRootItem new map complex data type
  * @return true if there were changes to the structure of the type.
  */
 boolean diffComplex(MetaItem oldRootItem, MetaItem newRootItem) {
  final int oldCount = oldRootItem.children().size();
  final int newCount = newRootItem.children().size();
  // Fields of the new build, keyed by name; matched ones are removed
  final HashMap<String, AbstractMetaField> earlyFieldMap = new HashMap<String, AbstractMetaField>();
  final ArrayList<AbstractMetaField> finalFields = new ArrayList<AbstractMetaField>();
  boolean different = false;

  for (int i = 0; i < newCount; i++) {
   AbstractMetaField field = newRootItem.child(i);

   String typeName = typeNameOf(field);
   // Fields inside a named-type container are keyed by native type name, and all others by
   // qualified name. If two new fields share a key, the later one replaces the earlier.
   earlyFieldMap.put(typeName != null ? typeName : field.getQualifiedName(), field);
  }

  // Having more new fields than old ones counts as a change. Old fields missing from the new build
  // do not, because they are kept below.
  different |= oldCount < newCount;
  // Go through the fields of the older structure, looking for
  // their counterparts in the new structure.
  for (int i = 0; i < oldCount; i++) {
   AbstractMetaField oldField = oldRootItem.child(i);

   String typeName = typeNameOf(oldField);
   String typeNameToCheckPe = typeName != null ? typeName : oldField.getQualifiedName();
   // Each matched new field is removed, so what is left in the map afterwards is exactly the
   // fields with no old counterpart.
   AbstractMetaField newField = earlyFieldMap.remove(typeNameToCheckPe);

   // The old field is kept as it is when the new build no longer has it.
   if (newField == null) {
    finalFields.add(oldRootItem.child(i));
   } else {
    finalFields.add(newField);
    // The switch key packs both kinds into one number: old scalar adds 1 and new scalar adds 2. So
    // 0 means both complex, 1 means old scalar and new complex, 2 means old complex and new
    // scalar, and 3 means both scalar.
    switch ((oldField.isComplex() ? 0 : 1) + (newField.isComplex() ? 0 : 2)) {
     case 0:                    // Both are complex
      MetaComplexField oldComplexField;
      MetaComplexField newComplexField;

      oldComplexField = (MetaComplexField) oldField;
      newComplexField = (MetaComplexField) newField;

      // Same complex kind: both fields are diffed recursively. If the new field became a VARIANT,
      // the variant member matching the old kind is marked as an upgrade. Any other kind change is
      // neither marked nor counted as different here.
      if (oldComplexField.getComplexType() == newComplexField.getComplexType()) {
       newField.setNew(false);
       different |= diffComplex(oldComplexField, newComplexField);
      } else if (newComplexField.getComplexType() == ComplexKind.VARIANT) {
       newField.setNew(false);
       newField.setUpgrade(true);
       final AbstractMetaField variant = newComplexField.getFieldFromVariant(oldComplexField.getComplexType().getPxSqlType());
       if (variant == null) {
        throw ExceptionFactory.newException(9931, new Object[] {oldField, newField});
       }
       variant.setNew(false);
       variant.setUpgrade(true);
      }
      break;
     case 1:                    // New is complex and old isn't
      final MetaComplexField tempNewComplexField = (MetaComplexField) newField;

      different = true;
      // Scalar to complex is accepted only when the new field has a SCALAR variant; otherwise
      // error 9931 is thrown.
      final AbstractMetaField variant = tempNewComplexField.getFieldFromVariant(DataType.SCALAR);

      if (variant == null) {
       throw ExceptionFactory.newException(9931, new Object[] {oldField, newField});
      } else {
       variant.setNew(false);
       variant.setUpgrade(true);
      }
      break;
     case 2:                    // Old is complex and new isn't
      throw ExceptionFactory.newException(9931, new Object[] {oldField, newField});
     default:                   // Neither is complex
      newField.setNew(false);
      break;
    }
   }
  }
  // Add all the new fields that didn't have corresponding old ones.
  final Collection<AbstractMetaField> col = earlyFieldMap.values();
  final Iterator<AbstractMetaField> it = col.iterator();
  while (it.hasNext()) {
   AbstractMetaField metaField = it.next();
   metaField.setNew(true);
   finalFields.add(metaField);
  }
  // Get the new complex data to use the new field list.
  newRootItem.addFields(finalFields);
  return different;
 }

 public int getRefreshMode() {
  return refreshMode;
 }

 public void setRefreshMode(int refreshMode) {
  this.refreshMode = refreshMode;
 }

 public int getVersion() {
  return version;
 }

 public void setVersion(int version) {
  this.version = version;
 }

 /** The format version the config file was migrated from (its migrationVersion); 0 when unset. */
 private int migrationVersion;

 public int getMigrationVersion() {
  return migrationVersion;
 }

 public void setMigrationVersion(int migrationVersion) {
  this.migrationVersion = migrationVersion;
 }

}
