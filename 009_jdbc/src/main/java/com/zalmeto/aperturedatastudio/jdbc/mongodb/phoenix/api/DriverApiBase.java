/*
 * Provides the shared base for a REST-backed driver. It ties a driver name to its property set,
 * caches session options by name and config options by user, and offers overridable hooks that
 * subclasses replace for sessions, metadata, type handling and request pooling. Settings read from
 * the driver's properties, such as read-only mode, response body modes and HTTP status actions,
 * are parsed on first use and then kept. HTTP status rules from keys starting "*http." are
 * compiled into a map keyed by request type times 1000 plus status code, shared by all instances
 * with the same driver name, and getRestAction picks the first matching action or a FAIL action.
 * setDefaultDatabaseProperties must run before isCaseSensitive reflects the "sql.ignore_case"
 * setting.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.ddtek.portal.api.FactoryAPI;
import com.ddtek.portal.api.LoggerAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DatabaseMetaDataImpl;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DriverNames;
import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.client.CookieStore;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.FetchState;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.OrderedProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.PagingInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RestAction;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ApiResponse;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.BodyType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ColumnDefinition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.DatabaseProvider;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.TableDefinition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.DatabaseInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaMapBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.SchemaCacheMigrator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractNativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.SwaggerDocumentLoader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.ConnectionPropertyKeys;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryVisitor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.Catalog;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnRef;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.SqlLibrary;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.map.ValueConstants;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.HsqlProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TypeSupport;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.BoolUtils;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class DriverApiBase extends DatabaseProvider implements FactoryAPI {
    /**
     * Keyed by user id with null folded to an empty string, so each user gets one reused options
     * object per instance.
     */
    private final Map<String, ConnectionOptions> configOptionsCache;
    /**
     * Keyed by the raw session name, which may be null; a HashMap accepts the null key.
     */
    private final Map<String, ConnectionOptions> sessionOptionsCache;
    private final String driverName;
    private final String driverVersion;
    /**
     * Null until isReadOnly first runs, then holds the parsed answer for the life of the instance.
     */
    private Boolean readOnly;

    /**
     * Reads the driver version by opening a throwaway connection for the named driver and asking
     * its metadata. The inner finally closes the connection even when the metadata call throws. An
     * SQLException from either step is swallowed, and a null name skips the lookup, so
     * getDriverVersion returns null in both cases. The outer finally assigns the final field on
     * every path.
     */
    protected DriverApiBase(String driverName) {
        this.configOptionsCache = new HashMap();
        this.sessionOptionsCache = new HashMap();

        this.readOnly = null;
        this.driverName = driverName;
        String driverVersion = null;
        try {
            if (driverName != null) {
                BaseConnection baseConn = DriverNames.newConnection(driverName);
                try {
                    driverVersion = DriverNames.factory.createDatabaseMetaData(baseConn, (DatabaseMetaDataImpl)null).getDriverVersion();
                } finally {
                    baseConn.close();
                }
            }
        } catch (SQLException ignore) {
        } finally {
            this.driverVersion = driverVersion;
        }
    }

    public boolean scaleShouldBeNonNull(int type) {
        return TypeSupport.scaleShouldBeNonNull(type);
    }

    @Override
    public abstract RestSession createSession(ResultContext paramResultContext, ConnectionOptions paramConnectionOptions1,
                                              ConnectionOptions paramConnectionOptions2, MetaDatabase paramMetaDatabase);

    /**
     * Builds fresh options from the driver's property template; getSessionOptions calls it only
     * after a cache miss.
     */
    private ConnectionOptions createSessionOptions(String label) {
        return MetaDatabase.propertiesFor(getDriver()).createProperties(this, label);
    }

    /**
     * Builds fresh config options for one user; getConfigOptions calls it only after a cache miss.
     */
    private ConnectionOptions createConfigOptions(String userid) {
        return MetaDatabase.propertyConfigFor(getDriver()).createProperties(this, userid);
    }

    /**
     * Hooks returning null or true here are defaults that subclasses override when they need the
     * feature.
     */
    public CookieStore createCookieStore() {
        return null;
    }

    @Override
    public abstract AbstractNativeMetaData createNativeMetaData(MetaDatabase paramMetaDatabase, ConnectionOptions paramConnectionOptions);

    @Override
    public MetaMapBuilder createMetaMapBuilder() {
        return new MetaMapBuilder(this);
    }

    /**
     * The default rejects CREATE TABLE; a subclass that supports it overrides this, and callers
     * reach it through the final getTableDefinition.
     */
    public TableDefinition createTableDefinition(DatabaseInfo dbInfo) {
        throw ExceptionFactory.unsupportedCommand("CREATE TABLE");
    }

    public ColumnDefinition createColumnDefinition() {
        throw ExceptionFactory.unsupportedCommand("CREATE COLUMN");
    }

    public QueryVisitor createQueryExpressionVisitorClass(RestSession restSession) {
        return null;
    }

    public RequestPool createRequestPool() {
        return null;
    }

    @Override
    public final TableDefinition getTableDefinition(DatabaseInfo dbInfo) {
        return createTableDefinition(dbInfo);
    }

    public boolean allowFileVersionUpgrade(String fileVersion) {
        return true;
    }

    @Override
    public final ColumnDefinition getColumnDefinition() {
        return createColumnDefinition();
    }

    /**
     * A null name is cached under the null key but builds its options with an empty label.
     * Synchronization makes concurrent callers with the same name share one object.
     */
    @Override
    public final synchronized ConnectionOptions getSessionOptions(String name) {
        ConnectionOptions options = this.sessionOptionsCache.get(name);
        if (options == null) {
            options = createSessionOptions((name == null) ? "" : name);
            this.sessionOptionsCache.put(name, options);
        }
        return options;
    }

    /**
     * On a cache hit the stored options have their modified and validated flags cleared, so each
     * caller starts unmodified and unvalidated; a newly created object is returned as built.
     */
    @Override
    public final synchronized ConnectionOptions getConfigOptions(String userid) {
        userid = (userid == null) ? "" : userid;

        ConnectionOptions options = this.configOptionsCache.get(userid);
        if (options == null) {
            options = createConfigOptions(userid);
            this.configOptionsCache.put(userid, options);
        } else {
            options.setModified(false);
            options.setValidated(false);
        }
        return options;
    }

    /**
     * Not cached: each call merges through the driver's property config, with a null user id
     * treated as empty.
     */
    public final synchronized ConnectionOptions coalesceConfigOptions(String userid, ConnectionOptions original) {
        userid = (userid == null) ? "" : userid;
        return MetaDatabase.propertyConfigFor(getDriver()).coalesceConfigOptions(this, userid, original);
    }

    public PagingInfo getGlobalPagingInfo() {
        return null;
    }

    /**
     * Derived from the driver name quoted as an identifier, not from the version read in the
     * constructor.
     */
    public final String getBuildNumber() {
        return PhoenixDriver.quoteIdentifier(this.driverName);
    }

    public final String getDriverVersion() {
        return this.driverVersion;
    }

    public abstract String getVersion();

    public String getEffectiveUser(String user) {
        return user;
    }

    /**
     * An absent or empty "*readonly" property makes the driver read-only; otherwise BoolUtils
     * decides. The answer is memoized, so later property changes are not seen by this instance.
     */
    public boolean isReadOnly() {
        if (this.readOnly == null) {
            String readOnlyProp = (String)getProperties().get("*readonly");
            this.readOnly = StringUtils.isEmpty(readOnlyProp) ?
                    Boolean.valueOf(true) : BoolUtils.isTrue(readOnlyProp);
        }
        return this.readOnly.booleanValue();
    }

    public static final String IGNORE_CASE_PROPERTY = "sql.ignore_case";
    public static final String DATE_ARITHMETIC_SUPPORT = "DRIVER_SUPPORT_DATE_ARITHMETIC";

    /**
     * Order matters: superclass defaults are applied first, the setDriverProperties hook then gets
     * the same Properties object, and only after that is "sql.ignore_case" read, so a value the
     * hook sets takes effect.
     */
    @Override
    public final void setDefaultDatabaseProperties(HsqlProperties props) {
        super.setDefaultDatabaseProperties(props);
        Properties properties = props.getProperties();
        setDriverProperties(properties);
        this.ignoreCase = BoolUtils.isTrue(properties.getProperty("sql.ignore_case"));
    }

    /**
     * Stays false, meaning case-sensitive, until setDefaultDatabaseProperties reads the property.
     */
    private boolean ignoreCase = false;

    public final boolean isCaseSensitive() {
        return (!this.ignoreCase);
    }

    public void setDriverProperties(Properties props){}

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
     * Every lazily read setting in this class comes from this driver-wide property set.
     */
    public OrderedProperties getProperties() {
        return MetaDatabase.optionsFor(getDriver());
    }

    public SchemaCacheMigrator getSchemaCacheMigrator(SqlLibrary upgradeSource, LogBuilder log) {
        return new SchemaCacheMigrator(this, upgradeSource, log);
    }

    public List<String> getDriverProcedures() {return null;}

    /**
     * Runs the driver's procedure statements, then the native adapter's metadata procedures, each
     * parsed and executed as a statement in the session. The adapter is found through the
     * catalog's default schema name; a missing database or meta map leaves only the driver's list.
     * Nothing runs when both lists are null or empty.
     */
    public final void loadInternalProcedures(Catalog catalog, SqlSession session) {
        ColumnRef catalogRef = catalog.schemaManager.getDefaultSchemaName();
        MetaDatabase dbInfo = catalog.metaMap.findDatabase(catalogRef.getName());
        AbstractNativeAdapter adapter = (dbInfo == null || dbInfo.getMetaMap() == null) ? null : dbInfo.getMetaMap().getNativeAdapter();
        List<String> driverProcs = getDriverProcedures();
        List<String> adapterProcs = (adapter == null) ? null : adapter.getMetadataProcedures();
        List<String> procs = new LinkedList();
        if (driverProcs != null) {
            procs.addAll(driverProcs);
        }
        if (adapterProcs != null) {
            procs.addAll(adapterProcs);
        }
        if (procs.isEmpty()) {
            return;
        }
        ColumnRef curCatalog = null;
        // When the session's default schema differs from the catalog's, it is switched for the run
        // and restored in finally even if a statement fails; when they already match, curCatalog
        // stays null and nothing is restored.
        if (!catalogRef.equals(session.defaultSchema)) {
            curCatalog = session.defaultSchema;
            session.setDefaultSchema(catalogRef);
        }
        try {
            for (String procName : procs) {
                session.executeStatement(session.parseStatement(procName), ValueConstants.EMPTY_ARGUMENTS, 0);
            }
        } finally {
            if (curCatalog != null) {
                session.setDefaultSchema(curCatalog);
            }
        }
    }

    @Override
    public final String getDriver() {
        return this.driverName;
    }

    @Override
    public boolean allowUsersToShareConfig() {
        return true;
    }

    @Override
    public PhoenixException newException(Throwable throwable, int i, Object... args) {
        return ExceptionFactory.error(throwable, i, 0, args);
    }

    @Override
    public String[] getRandomGeneratorNames() {
        // Returns a copy so callers cannot alter the shared constant array.
        String[] names = ConnectionPropertyKeys.RANDOM_GENERATORS;
        return Arrays.copyOf(names, names.length);
    }

    @Override
    public URL getResourceURL(LoggerAPI log, String resource) {
        return RestSession.getResourceURL(this, log, resource);
    }

    @Override
    public Object newJsonHolder(String path) throws IOException {
        // Loads the document at path, turns the Jackson tree into an org.json object through its
        // text form, and records the source path inside the result.
        JsonNode docNode = (new SwaggerDocumentLoader()).loadSwagger(null, path);
        JSONObject jSONObject = new JSONObject(docNode.toString());
        jSONObject.put("", path);
        return jSONObject;
    }

    /**
     * Static and keyed by driver name, so each driver's rules are parsed once and shared by all
     * its instances; access is guarded by locking this map.
     */
    private static final Map<String, Map<Integer, List<RestAction>>> restActionCache = new HashMap();
    /**
     * Per-instance shortcut to this driver's entry in restActionCache.
     */
    private Map<Integer, List<RestAction>> driverRestActionMap = null;

    /**
     * Fallback returned when no rule matches: no condition and the FAIL state name.
     */
    private final RestAction failAction = new RestAction(null, FetchState.FAIL.name());

    RestAction getRestAction(Map<Integer, List<RestAction>> mapRESTActions, RequestType requestType, ApiResponse response) {
        // A null response is looked up as status 900, the one out-of-range code loadRESTActionMap
        // accepts, so "*http.900" rules handle a missing response.
        int statusCode = (response == null) ? 900 : response.getStatusCode();
        // The key is ordinal times 1000 plus status: for a request type with ordinal 2 and status
        // 404 it is 2404.
        List<RestAction> actions = mapRESTActions.get(Integer.valueOf(requestType.ordinal() * 1000 + statusCode));
        if (actions == null) {
            return this.failAction;
        }
        // Actions are tried in list order and the first whose matches accepts the response wins.
        for (RestAction action : actions) {
            if (action.matches(response)) {
                return action;
            }
        }
        return this.failAction;
    }

    Map<Integer, List<RestAction>> getDriverRESTActionMap() {
        // The unlocked null test skips locking once this instance has its map; inside the lock
        // another instance of the same driver may already have stored one, otherwise it is parsed
        // and published for the others.
        if (this.driverRestActionMap == null) {
            synchronized (restActionCache) {
                this.driverRestActionMap = restActionCache.get(getDriver());
                if (this.driverRestActionMap == null) {
                    this
                            .driverRestActionMap =
                            loadRESTActionMap(
                                    getProperties());
                    restActionCache.put(getDriver(), this.driverRestActionMap);
                }
            }
        }
        return this.driverRestActionMap;
    }

    /**
     * Compiles each property whose key starts with "*http." into RestAction lists. For
     * "*http.404^sc@foo" the digits after the dot give 404, the letters after '^' give s and then
     * c mapped to i, and the text after '@' gives condition foo. One action with condition foo and
     * the property's value is then added under the key for each of those two request codes.
     */
    private synchronized HashMap<Integer, List<RestAction>> loadRESTActionMap(OrderedProperties properties) {
        HashMap<Integer, List<RestAction>> mapRESTActions = new HashMap();
        StringBuilder codes = new StringBuilder();
        // Keys have the form *http.<status>[^<request type letters>][@<condition>]
        for (Map.Entry entry : properties.entrySet()) {
            String key = (String)entry.getKey();
            if (!key.startsWith("*http."))
                continue;
            int i = key.indexOf('.');
            // Exactly the three characters after the first dot form the status; a shorter key or
            // non-digits there throw from substring or parseInt instead of raising error 9972.
            int statusCode = Integer.parseInt(key.substring(i + 1, i + 4));
            // Allowed statuses are 100 to 599 plus 900 for a missing response; anything else
            // raises error 9972 with the key and value.
            if (statusCode < 100 || (statusCode > 599 && statusCode < 900) || statusCode > 900) {

                throw ExceptionFactory.newException(9972, new Object[] { key, entry.getValue() });
            }
            i = key.indexOf('^');
            // Reset for each entry because the builder is reused across keys.
            codes.setLength(0);
            if (++i == 0) {
                // no request types given: the action applies to all of them
                codes.append(RequestType.getCodes());
            } else {
                // Letters are read until the first character outside a to z, so '@' ends the list;
                // a '^' with no letters after it yields no codes, and that entry adds nothing.
                while (i < key.length() && key.charAt(i) >= 'a' && key.charAt(i) <= 'z') {
                    char reqTypeAbbreviation = key.charAt(i++);
                    // 'c' and 'r' are aliases for 'i' and 's'
                    switch (reqTypeAbbreviation) {
                        case 'c':
                            codes.append('i');
                            break;
                        case 'r':
                            codes.append('s');
                            break;
                        default:
                            codes.append(reqTypeAbbreviation);
                            break;
                    }
                }
            }
            // The '@' is searched over the whole key; with none, the action gets a null condition.
            i = key.indexOf('@');
            for (int cix = 0; cix < codes.length(); cix++) {
                // The letter's position in getCodes() becomes the request code, while
                // getRestAction looks up by ordinal, so the two orders must agree for a rule to be
                // found. An unknown letter raises error 9972.
                int requestCode = RequestType.getCodes().indexOf(codes.charAt(cix));
                if (requestCode < 0) {
                    throw ExceptionFactory.newException(9972, new Object[] { key, entry.getValue() });
                }
                RestAction action = new RestAction((i == -1) ? null : key.substring(i + 1), (String)entry
                        .getValue());
                ((List<RestAction>)mapRESTActions.computeIfAbsent(
                        Integer.valueOf(requestCode * 1000 + statusCode), k -> new ArrayList())).add(action);
            }
        }

        // Defaults are added only when no "*http." key produced any entry; a single rule replaces
        // them entirely.
        if (mapRESTActions.size() == 0) {
            addDefaultRESTActions(mapRESTActions);
        }
        return mapRESTActions;
    }

    /**
     * Maps status 200 for SELECT, LOGIN and API requests to one shared list holding an
     * unconditional OK action, so every other status and request type falls to the FAIL action in
     * getRestAction. Subclasses can override this to supply other defaults.
     */
    protected void addDefaultRESTActions(HashMap<Integer, List<RestAction>> mapRESTActions) {

        List<RestAction> errorActions = new ArrayList();
        errorActions.add(new RestAction(null, FetchState.OK.name()));

        RequestType[] requestTypes = { RequestType.SELECT, RequestType.LOGIN, RequestType.API };

        for (RequestType type : requestTypes) {
            mapRESTActions.put(Integer.valueOf(type.ordinal() * 1000 + 200), errorActions);
        }
    }

    private BodyType textMode = null;

    /**
     * Reads "*plaintextresponse" once: missing means STREAM_CSV, otherwise the value is trimmed
     * and upper-cased to an enum name, so " stream_csv " gives STREAM_CSV. An unknown name makes
     * valueOf throw IllegalArgumentException before anything is cached, so the next call tries
     * again.
     */
    public BodyType getDefaultTextMode() {
        if (this.textMode == null) {
            String defaultMode = (String)getProperties().get("*plaintextresponse");
            if (defaultMode == null) {
                this.textMode = BodyType.STREAM_CSV;
            } else {
                this.textMode =
                        BodyType.valueOf(defaultMode.trim().toUpperCase());
            }
        }
        return this.textMode;
    }

    private BodyType htmlMode = null;

    /**
     * Same scheme for "*htmlerrorresponse", defaulting to ERROR when the property is absent.
     */
    public BodyType getDefaultHtmlMode() {
        if (this.htmlMode == null) {
            String defaultMode = (String)getProperties().get("*htmlerrorresponse");
            if (defaultMode == null) {
                this.htmlMode = BodyType.ERROR;
            } else {
                this.htmlMode =
                        BodyType.valueOf(defaultMode.trim().toUpperCase());
            }
        }
        return this.htmlMode;
    }

    public boolean allowChangeToPluralityOfName() {
        return true;
    }

    public PhoenixException allowRefreshMap(MetaDatabase metaDatabase) {
        return null;
    }
}
