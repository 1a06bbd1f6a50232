package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaPackage;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeCatalog;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.RequestPool;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.PagingInfo;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.OrderedProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.TextUtil;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AdapterContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.NamedRequest;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractColumnSet;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NativeMetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaSchema;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.BooleanUtil;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Information about a specific Zephyr database that affects data handling.
 *
 */
public class ZephyrDialect extends AbstractDriver {
    /**
     * Expected alternate constructor for expression visitor class (from properties)
     */
    private Constructor<?> expressionVisitorConstructor = null;
    /**
     * Used to store singleton dialect objects
     */
    private static final Map<String,ZephyrDialect> instances = new HashMap<String,ZephyrDialect>();

    /**
     * Value to use for the paging strategy.
     */
    private PagingInfo globalPagingInfo;
    /**
     * Base URI for Zephyr.
     */
    private final String baseUri;
    /**
     * Value of the oauth property.
     */
    private final String oauth;
    /**
     * Value of the fields property.
     */
    private final String fields;
    /**
     * Whether to send the fields parameter when it is empty
     */
    private final boolean emptyFields;
    /**
     * String to use as the results URI tag
     */
    private final String results;
    /**
     * Determines whether database and network object names should be treated
     * as case sensitive or case insensitive.
     */
    private final boolean caseSensitive;
    /**
     * Value of the internal property.
     */
    private final String internal;
    /**
     * The limit on the combined length of any GET request URL.
     * <p/>
     * This is the MAXURL property.
     */
    private final int maxUrlLength;
    /**
     * The limit on the number of parameters in one GET request URL.
     * <p/>
     * This is the MAXPARAM property.
     */
    private final int maxParamCount;
    /**
     * Indicates that the API supports bulk update and delete
     */
    private final boolean bulkable;
    /**
     * Whether CSV headers are enabled
     */
    private final boolean csvHeaders;
    /**
     * Force the PATCH HTTP operation for update operations
     */
    private final boolean patchUpdate;
    /**
     * Force the PUT HTTP operation for insert operations
     */
    private final boolean putInsert;
    /**
     * Default values of writable columns, taken from the "*default." properties.
     */
    private final Map<String,String> defaultValues;

    /**
     * Type factories, one per driver.
     */
    private static final Map<String, ZephyrTypeFactory> typeFactories = new HashMap<String, ZephyrTypeFactory>();

    /**
     * The expression visitor class named in the configuration ("*expressionvisitor"); null when
     * none is named. A class that cannot be loaded fails with error 9936.
     */
    private static Class<?> expressionVisitorClassOf(String className) {
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        try {
            return Class.forName(className.trim());
        } catch (ClassNotFoundException e) {
            throw PhoenixErrorFactory.createErrorWithCauseAndArgs((AsyncLogger) null, e, 9936,
                    new Object[]{"Expression visitor class not found: " + className});
        }
    }

    /**
     * Constructor
     * @param driver The driver to use in requests
     */
    public ZephyrDialect(String driver) {
        super(driver);
        // The expression visitor is optional. When a class is configured, it must have a public
        // constructor taking an AbstractPhoenixSession, or the dialect cannot be built.
        Class<?> expressionVisitorClass = expressionVisitorClassOf(getProperties().get("*expressionvisitor"));
        if (expressionVisitorClass != null) {
            try {
                expressionVisitorConstructor = expressionVisitorClass.getConstructor(AbstractPhoenixSession.class);
            } catch (NoSuchMethodException | SecurityException e) {
                // A missing or inaccessible constructor fails the whole construction with error
                // 9936 rather than leaving the visitor unset.
                throw PhoenixErrorFactory.createErrorWithCauseAndArgs((AsyncLogger) null, e, 9936,
                        new Object[]{"Something is wrong with the expression visitor " + expressionVisitorClass.getName()});
            }
        }
        // Every setting below comes from the per-driver configuration and is fixed for the life of
        // this dialect.
        final OrderedProperties config = getProperties();
        // Blank values become null, so callers of these accessors only need to test for null.
        baseUri = nullIfEmpty(config.get("*base"));
        oauth = nullIfEmpty(config.get("*oauth"));
        fields = nullIfEmpty(config.get("*fields"));
        internal = nullIfEmpty(config.get("*internal"));
        results = nullIfEmpty(config.get("*results"));
        // Only an explicit true value enables these two; blank or any other value leaves them
        // false.
        bulkable = BooleanUtil.isTrue(config.get("*bulkable"));
        caseSensitive = BooleanUtil.isTrue(config.get("*casesensitive"));
        // Enabled unless the property is explicitly false
        csvHeaders = !BooleanUtil.isFalse(config.get("*csvheaders"));
        // maxUrl is: empty for the default of 4000, else the explicit value.
        String str = config.get("*maxurl");
        // A non-numeric value throws NumberFormatException out of the constructor.
        maxUrlLength = TextUtil.isBlank(str) ? 4000 : Integer.parseInt(str);
        str = config.get("*maxparam");
        // A blank value gives 0. A non-numeric value throws as for maxurl.
        maxParamCount = TextUtil.isBlank(str) ? 0 : Integer.parseInt(str);
        str = config.get("*emptyfields");
        // A blank value counts as true, so the default is to send the fields parameter even when
        // it is empty. Only a non-blank value that is not true turns it off.
        emptyFields = TextUtil.isBlank(str) || BooleanUtil.isTrue(str);

        str = config.get("*httpupdate");
        // Only the word PATCH, in any case, selects PATCH. Any other value, including PUT, leaves
        // this false.
        patchUpdate = !TextUtil.isBlank(str) && str.equalsIgnoreCase("PATCH");
        str = config.get("*httpinsert");
        // Only the word PUT, in any case, selects PUT. Any other value leaves this false.
        putInsert = !TextUtil.isBlank(str) && str.equalsIgnoreCase("PUT");

        defaultValues = new HashMap<String, String>();
        // This passes the dialect to ZephyrPagingInfo before construction finishes. The fields
        // assigned above are already set, but defaultValues is still empty and the dialect is not
        // yet registered.
        globalPagingInfo = new ZephyrPagingInfo(this, "");
        for (Map.Entry<String, String> e : config.entrySet()) {
            if (e.getKey().startsWith("*default.")) {
                // Strips the 9-character "*default." prefix, so "*default.status" is stored under
                // the key "status".
                defaultValues.put(e.getKey().substring(9), e.getValue());
            }
        }
        // The first dialect built for a driver stays registered. Later instances for the same
        // driver work, but getInstance never returns them.
        if (!instances.containsKey(driver)) {
            instances.put(driver, this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVersion() {
        // Same value as ZephyrNativeMetaData.EXPECTED_VERSION.
        return "2";
    }

    /**
     * Create Session
     *
     * @param adaptorContext   the {@link AdaptorContext}
     * @param adaptorOptions   The adapter properties
     * @param adaptorInstance  The raw adapter properties prior to any processing
     * @param customization    the native metadata associated with this interface
     *
     * @return the {@link CloudConnection}
     */
    @Override
    public AbstractPhoenixSession createSession(AdapterContext adaptorContext, ConnectionOptions adaptorOptions, ConnectionOptions adaptorInstance, MetaDatabase customization) {
        return new CloudConnection(this, adaptorContext, adaptorOptions, adaptorInstance, customization);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RequestPool createRequestPool() {
        return new CloudRequestFactory();
    }

    /**
     * Create the {@link ZephyrNativeMetaData}
     *
     * @param customization the binding
     * @param props the named instance properties
     *
     * @return the {@link NativeMetaData}
     */
    @Override
    public NativeMetaDatabase createNativeMetaData(MetaDatabase customization, ConnectionOptions props) {
        return new ZephyrNativeMetaData(customization, this, props);
    }

    /**
     * Not supported for this dialect.
     *
     * @param schema the physical schema this table belongs to
     * @return nothing will be returned as creating physical table is not supported
     */
    @Override
    public AbstractColumnSet createTableDefinition(MetaSchema schema) {
        // Always throws; this dialect cannot create tables.
        throw PhoenixErrorFactory.notSupported("");
    }

    /**
     * Not supported for this dialect
     *
     * @return nothing will be returned as creating a column in the physical table is not supported
     */
    @Override
    public NamedRequest createColumnDefinition(){
        // Always throws; this dialect cannot create columns.
        throw PhoenixErrorFactory.notSupported("");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QueryExpressionVisitor createQueryExpressionVisitorClass(AbstractPhoenixSession session) {
        // Returns null when no visitor class is configured, so callers must handle a null visitor.
        if (expressionVisitorConstructor == null) {
            return null;
        }
        try {
            // A new visitor is built for each call, bound to the given session.
            return (QueryExpressionVisitor) expressionVisitorConstructor.newInstance(
                    session);
        } catch (Exception ex) {
            // Any failure, including an exception thrown inside the visitor's constructor, is
            // reported as error 9940 with the class name and the message.
            throw session.getError().createError(ex, 9940,
                    new Object[]{expressionVisitorConstructor.getName(), ex.getMessage()});
        }
    }

    /**
     * Provides a dialect override for the default value of the paging strategy.
     *
     * @return the paging information.
     */
    @Override
    public PagingInfo getGlobalPagingInfo() {
        return globalPagingInfo;
    }

    /**
     * The only way to retrieve a dialect.
     *
     * @param driver The driver which must be used to obtain an existing dialect
     * @return the dialect or null if none exists
     */
    public static ZephyrDialect getInstance(String driver) {
        // Returns null for a driver that has never had a dialect constructed.
        return instances.get(driver);
    }

    /**
     * Converts an empty string into a null string.
     * @param s The string that will be tested for whiteness
     * @return the string after conversion
     */
    private static String nullIfEmpty(String s) {
        // Whitespace-only strings become null as well as empty ones.
        return TextUtil.isBlank(s) ? null : s;
    }

    /**
     * Processes any views that have been defined in this catalog.
     *
     * @param dispatcher The object dispatcher
     * @param catalog The current catalog
     * @param logger The asynchronous logger
     */
    final void processPendingViews(RequestHandler dispatcher, NativeCatalog catalog, AsyncLogger logger) {
        // Keys are table names. Each value is handed to Table.addFieldsFrom for that table.
        Map<String, String> pendingViews = ((ZephyrNativeMetaData) catalog.getDatabase()).getPendingViews();
        // Guarded so the map description is only built when FINE logging is on.
        if (logger.isLoggable(Level.FINE)) {
            logger.startLogMessage();
            logger.addLogPair("zi", Long.toHexString(dispatcher.getId()));
            logger.addLogPair("pendingViews", describeValue(pendingViews));
            logger.log(Level.FINE, this.getClass().getName() + ".processViews");
        }
        // The check comes after the log entry, so an absent map still shows as "null" in the log.
        if (pendingViews == null) {
            return;
        }
        for (Map.Entry<String, String> pair : pendingViews.entrySet()) {
            String tableName = pair.getKey();
            if (logger.isLoggable(Level.FINE)) {
                logger.startLogMessage();
                logger.addLogPair("zi", Long.toHexString(dispatcher.getId()));
                logger.addLogPair("key", describeValue(tableName));
                logger.addLogPair("pendingViews", describeValue(pendingViews));
                logger.log(Level.FINE, this.getClass().getName() + ".processViews");
            }
            // A view whose table is not in the catalog is only logged at FINE and skipped. No
            // error is raised.
            Table table = (Table) catalog.getObjectByName(tableName);
            if (table == null) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.startLogMessage();
                    logger.addLogPair("zi", Long.toHexString(dispatcher.getId()));
                    logger.addLogPair("table", describeValue(tableName));
                    logger.addText("missing_pseudo_table");
                    logger.log(Level.FINE, this.getClass().getName() + ".processViews");
                }
            } else {
                table.addFieldsFrom(catalog, this, pair.getValue());
            }
        }
    }

    /**
     * Returns a description for the tracking output of a value ('untyped')
     *
     * @param value The value whose description is required
     * @return A string description of the value or the string "null"
     */
    private static String describeValue(Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof String && ((String) value).length() == 0) {
            // An empty string is returned without quotes, which keeps it distinct from the word
            // null.
            return "";
        } else if (value instanceof Map<?, ?>) {
            StringBuilder result = new StringBuilder();
            for (Object key: ((Map<?, ?>) value).keySet()) {
                // Only the keys are shown. A map {a=1, b=2} becomes "<a,b>".
                result.append(result.length() == 0 ? '<' : ',').append(key);
            }
            return result.append(result.length() == 0 ? "<>" : ">").toString();
        } else if (value instanceof CharSequence) {
            // Other character sequences are quoted. Anything else is wrapped in braces.
            return '"' + value.toString() + '"';
        } else {
            return '{' + value.toString() + '}';
        }
    }

    /**
     * Accessor for base URI property
     *
     * @return {@link #baseUri}
     */
    public String getBaseUri() {
        return baseUri;
    }

    /**
     * Accessor for OAuth URI property
     *
     * @return {@link #oauth}
     */
    public String getOauth() {
        return oauth;
    }

    /**
     * Accessor for {@link #globalPagingInfo} strategy property
     *
     * @return {@link #globalPagingInfo}
     */
    public String getPagingStrategy() {
        return globalPagingInfo.getStrategy();
    }

    /**
     * Accessor for {@link #globalPagingInfo} tag property
     *
     * @return {@link #globalPagingInfo} tag
     */
    public String getPagingTag() {
        return globalPagingInfo.getTag();
    }

    /**
     * Accessor for {@link #globalPagingInfo} mode property
     *
     * @return {@link #globalPagingInfo} mode
     */
    public String getPagingMode() {
        return globalPagingInfo.getMode();
    }

    /**
     * Accessor for {@link #globalPagingInfo} limit property
     *
     * @return {@link #globalPagingInfo} limit
     */
    int getPagingLimit() {
        return globalPagingInfo.getLimit();
    }

    /**
     * Accessor for {@link #globalPagingInfo} start property
     *
     * @return {@link #globalPagingInfo} start
     */
    int getPagingOffset() {
        return globalPagingInfo.getOffset();
    }

    /**
     * Accessor for {@link #globalPagingInfo} size property
     *
     * @return {@link #globalPagingInfo} size
     */
    int getPagingSize() {
        return globalPagingInfo.getSize();
    }

    /**
     * Accessor for {@link #globalPagingInfo} key property
     *
     * @return {@link #globalPagingInfo} key
     */
    String getPagingKey() {
        return globalPagingInfo.getKey();
    }

    /**
     * Accessor for {@link #globalPagingInfo} cursor property
     *
     * @return {@link #globalPagingInfo} cursor
     */
    String getPagingCursor() {
        return globalPagingInfo.getCursor();
    }

    /**
     * Accessor for {@link #globalPagingInfo} window property
     *
     * @return {@link #globalPagingInfo} window
     */
    String getPagingWindow() {
        return globalPagingInfo.getWindow();
    }

    /**
     * Accessor for {@link #globalPagingInfo} token property
     *
     * @return {@link #globalPagingInfo} token
     */
    String getPagingToken() {
        return globalPagingInfo.getToken();
    }

    /**
     * Accessor for fields property
     *
     * @return {@link #fields}
     */
    String getFields() {
        return fields;
    }

    /**
     * Accessor for results property
     *
     * @return {@link #results}
     */
    String getResults() {
        return results;
    }

    /**
     * Accessor for max URL value property
     *
     * @return {@link #maxUrlLength}
     */
    int getMaxUrlLength() {
        return maxUrlLength;
    }

    /**
     * Accessor for {@link #maxParamCount} property
     *
     * @return {@link #maxParamCount}
     */
    int getMaxParamCount() {
        return maxParamCount;
    }

    /**
     * Accessor for {@link #emptyFields} property
     *
     * @return {@link #emptyFields}
     */
    boolean isEmptyFields() {
        return emptyFields;
    }

    /**
     * A copy is returned so that modifications do not affect the dialect.
     *
     * @return {@link #defaultValues} the map of default values
     */
    public Map<String, String> getDefaultValues() {
        Map<String, String> result = new HashMap<String, String>(defaultValues.size());
        result.putAll(defaultValues);
        return result;
    }

    /**
     * Accessor for internal property
     *
     * @return {@link #internal}
     */
    String getInternal() {
        return internal;
    }

    /**
     * Accessor for {@link #patchUpdate} property
     *
     * @return {@link #patchUpdate}
     */
    boolean isPatchUpdate() {
        return patchUpdate;
    }

    /**
     * Accessor for {@link #putInsert} property
     *
     * @return {@link #putInsert}
     */
    boolean isPutInsert() {
        return putInsert;
    }

    /**
     * Accessor for bulkable property
     *
     * @return {@link #bulkable}
     */
    boolean isBulkable() {
        return bulkable;
    }

    /**
     * Accessor for csvHeaders property
     *
     * @return {@link #csvHeaders}
     */
    boolean isCsvHeaders() {
        return csvHeaders;
    }

    /**
     * Returns the type factory for this dialect's driver, creating it on first use.
     *
     * @return the type factory of this driver
     */
    public ZephyrTypeFactory getTypeStore() {
        // The cache is static and keyed by driver, so all dialects of one driver share one
        // factory. It is built from the properties of whichever dialect asks first.
        ZephyrTypeFactory factory = typeFactories.get(getDriver());
        if (factory == null) {
            factory = new ZephyrTypeFactory(getProperties());
            typeFactories.put(getDriver(), factory);
        }
        return factory;
    }


    /**{@inheritDoc}*/
    @Override
    public void setDriverProperties(Properties props) {
        // Case-insensitive unless the dialect is configured as case sensitive.
        props.setProperty("sql.ignore_case", caseSensitive ? "false" : "true");
    }

    @Override
    public TypeFactory getTypeFactory() {
        // Delegates to the cached per-driver factory.
        return getTypeStore();
    }
}
