/*
 * Provides the base driver factory: subclasses supply sessions, native metadata, a type factory
 * and a version, while this class caches option objects and reads driver-level settings from the
 * driver configuration. The constructor opens one connection to the driver URL to read its
 * version. Session and config options are built from property definitions and defaults looked up
 * by driver URL and cached per source property name. The configuration also decides the read-only
 * flag, the default body formats and a REST action table that maps a command type and HTTP status
 * to the action to take. loadInternalProcedures compiles driver and adapter procedure definitions
 * into a server session.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.ddtek.portal.api.FactoryAPI;
import com.ddtek.portal.api.LoggerAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.ConnectionFactory;
import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.client.CookieStore;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.BodyFormat;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.OrderedProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.PagingInfo;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.RestAction;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ResultResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.RestResultCode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractColumnSet;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AdapterContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.NamedRequest;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.SessionFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaMapBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaSchema;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetadataMigrator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NativeMetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.SwaggerResolver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props.ConnectionPropertyNames;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryVisitor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ClientSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.FilePersistence;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.map.MapKeys;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Names.NameSpace;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.HsqlProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.TypeUtil;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.BooleanStrings;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

public abstract class AbstractDriver extends SessionFactory implements FactoryAPI {
  /**
   * Config options are keyed by the name with null turned into "", while session options are keyed
   * by the raw name; both maps are touched only inside synchronized methods.
   */
  private final Map<String, ConnectionOptions> configOptionsCache = new HashMap();
  private final Map<String, ConnectionOptions> sessionOptionsCache = new HashMap();
  private final String driverUrl;
  private final String cachedDriverVersion;
  /**
   * Null until isReadOnly first reads the configuration, then holds the cached answer.
   */
  private Boolean readOnlyFlag = null;
  public static final String SQL_IGNORE_CASE_KEY = "sql.ignore_case";
  public static final String DATE_ARITHMETIC_SUPPORT_KEY = "DRIVER_SUPPORT_DATE_ARITHMETIC";

  /**
   * The version is read only when driverUrl is non-null; a SQLException leaves it null instead of
   * failing construction.
   */
  protected AbstractDriver(String driverUrl) {
    this.driverUrl = driverUrl;
    String driverVersion = null;

    try {
      if (driverUrl != null) {
        BaseConnection conn = ConnectionFactory.openConnection(driverUrl);
        try {
          driverVersion = ConnectionFactory.metaDataProvider.getMetaData(conn, (ConnectionContext) null).getDriverVersion();
        } finally {
          // Closed in finally so the probe connection is released even if the metadata lookup
          // throws.
          conn.close();
        }
      }
    } catch (SQLException ignored) {
    } finally {
      // Assigned in finally so the final field gets exactly one value whether the lookup
      // succeeded, failed with a SQLException or was skipped.
      this.cachedDriverVersion = driverVersion;
    }

  }

  public boolean scaleShouldBeNonNull(int sqlType){
    return TypeUtil.scaleShouldBeNonNull(sqlType);
  };

  @Override
  public abstract AbstractPhoenixSession createSession(AdapterContext inContext, ConnectionOptions sessionOptions, ConnectionOptions configOptions, MetaDatabase metaData);

  /**
   * Builds options from the property definitions registered for this driver URL; getSessionOptions
   * caches the result.
   */
  private ConnectionOptions createSessionOptions(String sourcePropertyName) {
    return MetaDatabase.findPropertyDefs(this.getDriver()).createProperties(this, sourcePropertyName);
  }

  /**
   * Builds options from the property defaults for this driver URL; getConfigOptions caches the
   * result.
   */
  private ConnectionOptions createConfigOptions(String sourcePropertyName) {
    return MetaDatabase.findPropertyDefaults(this.getDriver()).createProperties(this, sourcePropertyName);
  }

  public CookieStore createCookieStore() {
    return null;
  }

  @Override
  public abstract NativeMetaDatabase createNativeMetaData(MetaDatabase metaData, ConnectionOptions propConfigOptions);

  @Override
  public MetaMapBuilder createMetaMapBuilder() {
    return new MetaMapBuilder(this);
  }

  /**
   * Throws by default; getTableDefinition is final and calls this, so subclasses change table
   * creation by overriding this method.
   */
  public AbstractColumnSet createTableDefinition(MetaSchema schema) {
    throw ExceptionFactory.notSupported("CREATE TABLE");
  }

  public NamedRequest createColumnDefinition() {
    throw ExceptionFactory.notSupported("CREATE COLUMN");
  }

  public QueryVisitor createQueryExpressionVisitorClass(AbstractPhoenixSession session)
  {
    return null;
  }

  public RequestPool createRequestPool() {
    return null;
  }

  @Override
  public final AbstractColumnSet getTableDefinition(MetaSchema schema) {
    return this.createTableDefinition(schema);
  }

  public boolean allowFileVersionUpgrade(String file) {
    return true;
  }

  @Override
  public final NamedRequest getColumnDefinition() {
    return this.createColumnDefinition();
  }

  @Override
  public final synchronized ConnectionOptions getSessionOptions(String sourcePropertyName) {
    // The lookup uses the raw name but creation passes "" for null, so null and "" end up as two
    // cache entries built from the same name.
    ConnectionOptions so = this.sessionOptionsCache.get(sourcePropertyName);
    if (so == null) {
      so = this.createSessionOptions(sourcePropertyName == null?"":sourcePropertyName);
      this.sessionOptionsCache.put(sourcePropertyName, so);
    }

    return so;
  }

  @Override
  public final synchronized ConnectionOptions getConfigOptions(String sourcePropertyName) {
    if (sourcePropertyName == null) {
      sourcePropertyName = "";
    }

    ConnectionOptions so = this.configOptionsCache.get(sourcePropertyName);
    if (so == null) {
      so = this.createConfigOptions(sourcePropertyName);
      this.configOptionsCache.put(sourcePropertyName, so);
    } else {
      // On a cache hit the shared instance has its dirty and validated flags cleared, so every
      // caller gets it in the same state as a fresh one.
      so.setDirty(false);
      so.setValidated(false);
    }

    return so;
  }

  /**
   * Does not read or fill configOptionsCache; merging is left to the property defaults for this
   * driver URL.
   */
  public final synchronized ConnectionOptions coalesceConfigOptions(String sourcePropertyName, final ConnectionOptions options) {
    if (sourcePropertyName == null) {
      sourcePropertyName = "";
    }

    return MetaDatabase.findPropertyDefaults(this.getDriver()).coalesceConfigOptions(this, sourcePropertyName, options);
  }

  public PagingInfo getGlobalPagingInfo() {
    return null;
  }

  /**
   * Derived from the driver URL, not from the version read in the constructor.
   */
  public final String getBuildNumber() {
    return PhoenixDriver.normalizeName(this.driverUrl);
  }

  public final String getDriverVersion() {
    return this.cachedDriverVersion;
  }

  public abstract String getVersion();

  public String getEffectiveUser(String userName) {
    return userName;
  }

  /**
   * Not synchronized; the flag is computed once and then reused.
   */
  public boolean isReadOnly() {
    if (this.readOnlyFlag == null) {
      final String ro = this.getProperties().get("*readonly");
      // A missing or empty "*readonly" value counts as read-only, so the driver is writable only
      // when the value is set and BooleanStrings does not treat it as true.
      this.readOnlyFlag = Boolean.valueOf(StringUtils.isEmpty(ro) || BooleanStrings.isTrue(ro));
    }

    return this.readOnlyFlag.booleanValue();
  }

  @Override
  public final void setDefaultDatabaseProperties(HsqlProperties databaseProperties) {
    // The superclass is updated first, then the raw connection properties go to the
    // setDriverProperties hook before "sql.ignore_case" is read.
    super.setDefaultDatabaseProperties(databaseProperties);
    final Properties connProperties = databaseProperties.getProperties();
    this.setDriverProperties(connProperties);
    this.ignoreCase = BooleanStrings.isTrue(connProperties.getProperty("sql.ignore_case"));
  }

  /**
   * False by default, so isCaseSensitive returns true until setDefaultDatabaseProperties finds
   * "sql.ignore_case" set to a true value.
   */
  private boolean ignoreCase = false;

  public final boolean isCaseSensitive() {
    return !this.ignoreCase;
  }

  /**
   * Hook with no default behaviour; it receives the connection properties each time
   * setDefaultDatabaseProperties runs.
   */
  public void setDriverProperties(Properties properties) {
  }

  public abstract TypeFactory<?> getTypeFactory();

  public boolean useUpperCaseIdentifiers() {
    return true;
  }

  public boolean isPurePassthrough() {
    return false;
  }

  public boolean usesSchemaTool() {
    return false;
  }

  /**
   * Every call goes through loadDriverConfig; the lazily cached fields below keep repeat readers
   * from calling it again.
   */
  public OrderedProperties getProperties() {
    return MetaDatabase.loadDriverConfig(this.getDriver());
  }

  public MetadataMigrator getSchemaCacheMigrator(FilePersistence fp, AsyncLogger logger) {
    return new MetadataMigrator(this, fp, logger);
  }

  public List<String> getDriverProcedures() {
    return null;
  }

  public final void loadInternalProcedures(ClientSession cSession, Session sSession) {
    final NameSpace currentNS = cSession.names.getCurrentNameSpace();
    final MetaSchema metaSchema = cSession.metaDatabase.getMetaMap().getSchemaByName(currentNS.getName());
    // The adapter is looked up only when the current namespace has a schema in the meta map, and
    // its database is cast to NativeMetadataAdapter.
    final NativeMetadataAdapter ma = metaSchema == null ? null : (NativeMetadataAdapter)metaSchema.getMetaPackage().getDatabase();
    // Driver procedures are queued ahead of adapter procedures, so they are compiled first.
    final List procedures1 = this.getDriverProcedures();
    final List procedures2 = ma == null ? null : ma.getMetadataProcedures();
    List procedures = new LinkedList();
    if (procedures1 != null) {
      procedures.addAll(procedures1);
    }

    if (procedures2 != null) {
      procedures.addAll(procedures2);
    }

    // With no definitions the session schema is left as it was.
    if (procedures.isEmpty()) {
      return;
    } else {
      // Procedures are defined in the caller's current namespace; the session's own namespace is restored afterwards.
      NameSpace originalNS = null;
      // The schema is switched only when it differs, and originalNS stays null otherwise, so the
      // restore below runs only after a switch.
      if (!currentNS.equals(sSession.currentSchema)) {
        originalNS = sSession.currentSchema;
        sSession.setSchemaObject(currentNS);
      }

      for(Iterator iterator = procedures.iterator(); iterator.hasNext();) {
        String procDef = (String)iterator.next();
        // Each definition string is compiled in the current schema and registered as a procedure.
        sSession.addRoutine(sSession.compileRoutine(procDef), MapKeys.PROCEDURE, 0);
      }

      if (originalNS != null) {
        sSession.setSchemaObject(originalNS);
      }

    }
  }

  @Override
  public final String getDriver() {
    return this.driverUrl;
  }

  @Override
  public boolean allowUsersToShareConfig() {
    return true;
  }

  @Override
  public PhoenixException newException(Throwable t, int code, Object... params) {
    return ExceptionFactory.wrap(t, code, 0, params);
  }

  @Override
  public String[] getRandomGeneratorNames() {
    // Returns a copy so callers cannot change the shared array.
    return Arrays.copyOf(ConnectionPropertyNames.RANDOM_GENERATOR_VALUES, ConnectionPropertyNames.RANDOM_GENERATOR_VALUES.length);
  }

  @Override
  public URL getResourceURL(LoggerAPI logger, String resourceName) {
    return AbstractPhoenixSession.getResourceURL(this, logger, resourceName);
  }

  @Override
  public Object newJsonHolder(String jsonDefinition) throws IOException {
    // The definition is parsed with SwaggerResolver and the raw text is kept under the "" key, so
    // the JSON object carries both the parsed form and the source text.
    JsonNode node = (new SwaggerResolver()).readTree(null, jsonDefinition);
    JSONObject jsonObject = new JSONObject(node.toString());
    jsonObject.put("", jsonDefinition);
    return jsonObject;
  }

  /**
   * Shared by every instance and keyed by driver URL, so the properties of a given driver are
   * parsed into actions once; guarded by locking on the map itself.
   */
  private static final Map<String, Map<Integer, List<RestAction>>> restActionMapCache = new HashMap();
  private Map<Integer, List<RestAction>> driverRestActionMap = null;
  /**
   * Returned whenever no action matches a command type and status pair.
   */
  private final RestAction failRestAction = new RestAction(null, RestResultCode.FAIL.name());

  RestAction getRestAction(Map<Integer, List<RestAction>> map, CommandType ct, ResultResponse rr) {
    // A null response uses pseudo status 900. Example: a command with ordinal 2 and status 404
    // looks up key 2404; with no response it looks up 2900.
    int sc = rr == null?900:rr.getStatusCode();
    List list = (List)map.get(Integer.valueOf(ct.ordinal() * 1000 + sc));
    if (list == null) {
      return this.failRestAction;
    } else {
      Iterator iterator = list.iterator();

      RestAction ra;
      do {
        if (!iterator.hasNext()) {
          return this.failRestAction;
        }

        // Candidates are tried in list order, and the first whose matches accepts the response
        // wins.
        ra = (RestAction)iterator.next();
      } while(!ra.matches(rr));

      return ra;
    }
  }

  Map<Integer, List<RestAction>> getDriverRESTActionMap() {
    // The instance field is checked without locking; only on a miss is the shared cache consulted
    // under its lock, and the properties are parsed only if no instance has cached this driver URL
    // yet.
    if (this.driverRestActionMap == null) {
      synchronized (restActionMapCache) {
        this.driverRestActionMap = (Map)restActionMapCache.get(this.getDriver());
        if (this.driverRestActionMap == null) {
          this.driverRestActionMap = this.loadRESTActionMap(this.getProperties());
          restActionMapCache.put(this.getDriver(), this.driverRestActionMap);
        }
      }
    }

    return this.driverRestActionMap;
  }

  // Keys look like "*http.<status>", optionally followed by command letters after '^' and a qualifier after '@'.
  // Entries are keyed by command type ordinal * 1000 + status code.
  private synchronized HashMap<Integer, List<RestAction>> loadRESTActionMap(OrderedProperties props) {
    final HashMap map = new HashMap();
    StringBuilder prefixBuilder = new StringBuilder();
    Iterator iterator = props.entrySet().iterator();

    while(true) {
      while(iterator.hasNext()) {
        Entry en = (Entry)iterator.next();
        String key = (String)en.getKey();
        if (key.startsWith("*http.")) {
          // 46 is '.'; the first dot follows "*http", and the next three characters are parsed as
          // the status, so "*http.404^s@x" gives 404.
          int dotIndex = key.indexOf(46);
          int statusCode = Integer.parseInt(key.substring(dotIndex + 1, dotIndex + 4));
          // Only 100 to 599 or exactly 900 pass; for example 650 or 901 throws error 9972.
          if (statusCode >= 100 && (statusCode <= 599 || statusCode >= 900) && statusCode <= 900) {
            // 94 is '^'; after the increment, a missing '^' yields 0, meaning the action applies
            // to every command letter in buildCode.
            dotIndex = key.indexOf(94);
            prefixBuilder.setLength(0);
            ++dotIndex;
            if (dotIndex == 0) {
              prefixBuilder.append(CommandType.buildCode());
            } else {
              // Lowercase letters after '^' are read until the first other character, such as '@'.
              while(dotIndex < key.length() && key.charAt(dotIndex) >= 97 && key.charAt(dotIndex) <= 122) {
                char cht = key.charAt(dotIndex++);
                // 'c' and 'r' are aliases for 'i' and 's'
                switch(cht) {
                case 'c':
                  prefixBuilder.append('i');
                  break;
                case 'r':
                  prefixBuilder.append('s');
                  break;
                default:
                  prefixBuilder.append(cht);
                }
              }
            }

            // 64 is '@'; everything after it becomes the action qualifier, or null when absent.
            int atIndex = key.indexOf(64);

            for(int j = 0; j < prefixBuilder.length(); ++j) {
              // The letter's position in buildCode becomes the key's command index, while
              // getRestAction uses ordinal, so lookups line up only while buildCode lists letters
              // in ordinal order.
              int commandTypeIdx = CommandType.buildCode().indexOf(prefixBuilder.charAt(j));
              if (commandTypeIdx < 0) {
                // A letter not in buildCode rejects the whole key with error 9972.
                throw ExceptionFactory.create(9972, new Object[]{key, en.getValue()});
              }

              // One action per command letter, appended in property iteration order, which is the
              // order getRestAction tries them.
              RestAction ra = new RestAction(atIndex == -1 ? null : key.substring(atIndex + 1), (String)en.getValue());
              ((List)map.computeIfAbsent(Integer.valueOf(commandTypeIdx * 1000 + statusCode), (code) -> {
                return new ArrayList();
              })).add(ra);
            }
          } else {
            throw ExceptionFactory.create(9972, new Object[]{key, en.getValue()});
          }
        }
      }

      // Defaults are added only when no "*http." key yielded any entry.
      if (map.size() == 0) {
        this.addDefaultRESTActions(map);
      }

      return map;
    }
  }

  protected void addDefaultRESTActions(HashMap<Integer, List<RestAction>> map) {
    List suc = new ArrayList();
    // One list holding a single OK action is shared by all three keys.
    suc.add(new RestAction(null, RestResultCode.OK.name()));
    CommandType[] commandTypes = new CommandType[]{CommandType.SELECT, CommandType.LOGIN, CommandType.API};
    int count = commandTypes.length;

    for(int i = 0; i < count; ++i) {
      CommandType ct = commandTypes[i];
      // Only status 200 is mapped, for SELECT, LOGIN and API; any other status or command type
      // falls through to the fail action.
      map.put(Integer.valueOf(ct.ordinal() * 1000 + 200), suc);
    }

  }

  private BodyFormat defaultTextMode = null;

  public BodyFormat getDefaultTextMode() {
    if (this.defaultTextMode == null) {
      final String mode = this.getProperties().get("*plaintextresponse");
      // The value is trimmed and uppercased before Enum.valueOf, so " stream_csv " gives
      // STREAM_CSV, and a name that matches no constant throws IllegalArgumentException.
      this.defaultTextMode = mode == null?BodyFormat.STREAM_CSV: BodyFormat.valueOf(mode.trim().toUpperCase());
    }

    return this.defaultTextMode;
  }

  private BodyFormat defaultHtmlMode = null;

  public BodyFormat getDefaultHtmlMode() {
    if (this.defaultHtmlMode == null) {
      final String mode = this.getProperties().get("*htmlerrorresponse");
      // Missing "*htmlerrorresponse" defaults to ERROR, and a set value is trimmed and uppercased
      // the same way as for the text mode.
      this.defaultHtmlMode = mode == null?BodyFormat.ERROR: BodyFormat.valueOf(mode.trim().toUpperCase());
    }

    return this.defaultHtmlMode;
  }

  public boolean allowChangeToPluralityOfName() {
    return true;
  }

  public PhoenixException allowRefreshMap(MetaDatabase metaData) {
    return null;
  }
}
