/*
 * Provides the shared base for Phoenix drivers. It registers a driver with DriverManager and
 * MetaDatabase, answers command requests (options JSON, type metadata, record-to-zip conversion, a
 * server entry point, and a model dump driven by JVM system properties) and hands out OAuth and
 * schema handlers. The UI GET, UI POST and OAuth-mode calls all go through one RequestRouter per
 * driver instance. That router is built on first use, and its caller kind is fixed by the odbc
 * flag at that moment. Log file names come from a schema name that falls back from SCHEMAMAP to
 * DATABASENAME to a sanitized USER name.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.FactoryAPI;
import com.ddtek.portal.api.IssueAPI;
import com.ddtek.portal.api.OAuthHandlerAPI;
import com.ddtek.portal.api.PropertiesAPI;
import com.ddtek.portal.api.ResponseAPI;
import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriverPropertyInfos;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.ConnectionFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NativeMetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props.AbstractConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props.DriverProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.QueryExpressionVisitor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.RequestHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc.ClientConnection;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.portal.MetadataConfigLoader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.portal.OAuthHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.portal.SchemaHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.server.Server;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.command.CommandOutput;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config.RequestRouter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConfigTemplate;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyError;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.TempFileFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public abstract class PhoenixDriver extends BaseDriver {

    /**
     * These are JVM-wide system properties that commandDitaModel sets before opening a connection
     * and restores afterwards. The value of dd.emit is read back while that connection is open.
     */
    public static final String DITA_PROPERTY = "dd.dita"; //$NON-NLS-1$
    public static final String LONG_PROPERTY = "dd.long"; //$NON-NLS-1$
    public static final String EMIT_PROPERTY = "dd.emit"; //$NON-NLS-1$

    /**
     * Set through setODBC and read by isODBC; getOAuthConfig checks it only when it first builds
     * the router, so a later change does not alter an existing router.
     */
    public boolean odbc = false;

    /**
     * Subclasses pass their driver instance here so that BaseDriver's initialization runs on it.
     */
    protected static void initDriver(PhoenixDriver driver) {
        BaseDriver.initializeDriver(driver);
    }

    @Override
    public boolean isPhoenixDriver() {
        return true;
    }
    
    @Override
    public void commandDitaModel(
        String dita,
        String aLong,
        String url,
        String format) {
        // The old values are saved so the finally block can restore each property exactly, or
        // remove it when it had no value before.
        String oldDita = System.getProperty(DITA_PROPERTY);
        String oldLong = System.getProperty(LONG_PROPERTY);
        String oldEmit = System.getProperty(EMIT_PROPERTY);
        System.setProperty(DITA_PROPERTY, dita);
        System.setProperty(LONG_PROPERTY, aLong);
        // dd.emit is cleared before connecting so the value read below reflects only what is
        // present once the connection is open; if nothing is added, splitting the empty string
        // gives one empty entry in the list.
        System.setProperty(EMIT_PROPERTY, "");
        JSONObject result = new JSONObject();
        JSONArray array = new JSONArray();
        result.put("list", array); //$NON-NLS-1$
        try {
            // Only dd.emit is used while the connection is open. Try-with-resources closes the
            // connection before the finally block restores the properties.
            try (Connection connection = DriverManager.getConnection(url)) {
                String emit = System.getProperty(EMIT_PROPERTY);
                String[] split = emit.split("\n"); //$NON-NLS-1$
                for (String m : split) {
                    array.put(m);
                }
            }
        } catch (Throwable t) {
            // Any Throwable, Errors included, is recorded in the result JSON instead of
            // propagating, so the write below still runs.
            CommandOutput.addError(t, result);
        } finally {
            if (oldDita == null) {
                System.getProperties().remove(DITA_PROPERTY);
            } else {
                System.setProperty(DITA_PROPERTY, oldDita);
            }
            if (oldLong == null) {
                System.getProperties().remove(LONG_PROPERTY);
            } else {
                System.setProperty(LONG_PROPERTY, oldLong);
            }
            if (oldEmit == null) {
                System.getProperties().remove(EMIT_PROPERTY);
            } else {
                System.setProperty(EMIT_PROPERTY, oldEmit);
            }
        }

        // Runs after the properties are restored, so output is written in the requested format
        // whether the list was filled or an error was added.
        CommandOutput.write(result, format, System.out);
    }

    @Override
    public void commandOptions(Caller caller, PrintStream ps) {
        String driverName = toString();
        // The resource directory is the driver's toString with the "Driver" suffix stripped,
        // lowercased. ODBC callers read odbcOptions.json from it, and every other caller reads
        // jdbcOptions.json.
        String manifest = ConnectionFactory.stripSuffix(driverName, "Driver");
        String resource = String.format("/com/zalmeto/aperturedatastudio/jdbc/%s/%s", manifest.toLowerCase(), // $NON-NLS-1$
            (caller == Caller.ODBC) ? "odbcOptions.json"
                : "jdbcOptions.json");

        // An IOException while reading is printed to ps itself, so the stack trace appears where
        // the options text would have gone.
        try (InputStream is = AbstractPhoenixSession.getResourceStream(null, null, resource)) {
            byte[] bytes = StringUtils.readBytes(is, null);
            ps.write(bytes);
        } catch (IOException e) {
            e.printStackTrace(ps);
        }
    }

    @Override
    public void commandRecToZip(
        String recName,
        String zipName,
        String cacheId,
        PrintStream out) {
        try {
            // The paths and cache id pass through unchanged. The result gives the output path and
            // two counts, which are printed in singular form when a count is 1.
            DebugRecordFiles.ZipConversionResult result = DebugRecordFiles.convertRecordToZip(
                recName, zipName, cacheId);
            out.println(result.outputPath + " file created");
            out.println(result.snapshotCount == 1 ? "- 1 Connection" : String.format("- %s Connections", result.snapshotCount)); //$NON-NLS-1$
            out.println(result.recordCount == 1 ? "- 1 Snapshot" : String.format("- %s Snapshots", result.recordCount)); //$NON-NLS-1$
        } catch (IOException e) {
            // Failures are printed to standard error and not rethrown, so the caller gets no
            // signal beyond the printed trace.
            e.printStackTrace(System.err);
        }
    }

    @Override
    public Object commandTypeMetadata() {
        return buildTypeMetadata();
    }

    @Override
    public void commandServer(String[] args) {
        Server.main(args);
    }

    /**
     * Builds one JSON object per type in this driver's TypeFactory, keyed by type name and filled
     * from a NativeMetaDatabase. It is returned as commandTypeMetadata's result.
     */
    public JSONObject buildTypeMetadata() {
        JSONObject obj = new JSONObject();

        AbstractDriver driver = MetaDatabase.findFactoryForDriver(this);
        TypeFactory typeFactory = driver.getTypeFactory();

        // The empty name and the default temp file factory give a MetaDatabase that exists only to
        // feed createNativeMetaData below.
        MetaDatabase metaDatabase = new MetaDatabase(driver.getDriver(), "", TempFileFactory.getDefault());
        ConfigTemplate props = new ConfigTemplate();
        AbstractColumnType defaultType = typeFactory.getDefaultStringType(null);

        // Load properties from the CloudLocal resource bundle
        ResourceBundle bundle = ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc.CloudLocal");
        if (bundle != null) {
            // The bundle's entries go into the template before options are created from it, so the
            // native metadata sees them.
            props.addBundle(bundle);
        }

        NativeMetaDatabase nativeDB;
        try {
            // A PropertyError while building options is turned into a Phoenix error by
            // PhoenixErrorFactory and thrown, so no partial result is returned.
            nativeDB = driver.createNativeMetaData(metaDatabase, props.createOptions((FactoryAPI) driver, "", null));
        } catch (PropertyError e) {
            throw PhoenixErrorFactory.createErrorFromPropertyError(e);
        }

        // The index t serves three roles: the TypeFactory position, the argument to every per-type
        // nativeDB getter, and the ORDINAL value.
        for (int t = 0; t < typeFactory.getCount(); t++) {
            AbstractColumnType type = typeFactory.getType(t);

            JSONObject column = new JSONObject();
            // Two types with the same name would share one key, and the later type's object would
            // replace the earlier one.
            obj.put(type.getTypeName(), column);
            column.put("DATA_TYPE", type.getDataType());
            column.put("PRECISION", type.getPrecision());
            putTypedOption(column, "LITERAL_PREFIX", nativeDB.getLiteralPrefix(t));
            putTypedOption(column, "LITERAL_SUFFIX", nativeDB.getLiteralSuffix(t));
            putTypedOption(column, "CREATE_PARAMS", nativeDB.getTypeCreateParams(t));
            putTypedOption(column, "NULLABLE", nativeDB.getTypeNullable(t));
            putTypedOption(column, "CASE_SENSITIVE", nativeDB.getTypeCaseSensitive(t));
            putTypedOption(column, "SEARCHABLE", nativeDB.getTypesSearchable(t));
            putTypedOption(column, "UNSIGNED_ATTRIBUTE", nativeDB.getTypesUnsignedAttribute(t));
            putTypedOption(column, "FIXED_PREC_SCALE", nativeDB.getTypeFixedPrecScale(t));
            putTypedOption(column, "AUTO_INCREMENT", nativeDB.getTypeAutoIncrement(t));
            putTypedOption(column, "LOCAL_TYPE_NAME", nativeDB.getTypeLocalName(t));
            putTypedOption(column, "MINIMUM_SCALE", nativeDB.getTypeMinScale(t));
            putTypedOption(column, "MAXIMUM_SCALE", nativeDB.getTypeMaxScale(t));
            putTypedOption(column, "NUM_PREC_RADIX", nativeDB.getTypeNumPrecRadix(t));
            // DATA_TYPE, PRECISION, SQL_DATA_TYPE and ORDINAL are put directly. The other
            // attributes go through putTypedOption and can be left out.
            column.put("SQL_DATA_TYPE", nativeDB.getTypeSqlType(t));
            column.put("ORDINAL", t);

            // This is an identity comparison, so only the exact instance returned by
            // getDefaultStringType gets IS_DEFAULT_TYPE; a type that merely looks the same does
            // not.
            if (defaultType == type) {
                putTypedOption(column, "IS_DEFAULT_TYPE", true);
            }
        }

        return obj;
    }

    /**
     * Only String, Integer and Boolean values are stored. Null or any other type leaves the key
     * absent, which is how a type without a given attribute ends up with no entry for it.
     */
    private static void putTypedOption(JSONObject obj, String key, Object value) {
        if (value instanceof String) {
            obj.put(key, value);
        } else if (value instanceof Integer) {
            obj.put(key, ((Integer) value).intValue());
        } else if (value instanceof Boolean) {
            obj.put(key, ((Boolean) value).booleanValue());
        }
    }

    @Override
    public OAuthHandlerAPI newOAuthHandler(String clientInfo, int timeoutInMillis) {
        return new OAuthHandler(clientInfo, timeoutInMillis);
    }

    @Override
    public SchemaHandlerAPI newSchemaHandler() {
        return new SchemaHandler(this);
    }

    @Override
    public PropertiesAPI getDriverProperties(String locale, Map<String, IssueAPI> odbcLogOptions) throws IOException {
        // For example, a toString of "XDriver" would give the config name "X" after the suffix is
        // stripped. A URISyntaxException from the loader is wrapped so callers deal only with
        // IOException.
        String driverName = ConnectionFactory.stripSuffix(toString(), "Driver");
        try {
            return MetadataConfigLoader.loadConfig(driverName, locale, odbcLogOptions, null);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void loadDriverPropertyInfos(BaseDriverPropertyInfos infos) {
        MetaDatabase.findPropertyDefs(getDriverRootName()).loadDriverPropertyInformation(infos);
    }

    /**
     * Built on first use by getOAuthConfig and shared by executeGetForUI, executePostForUI and
     * enableOAuthForUI.
     */
    private RequestRouter oauthConfig = null;

    @Override
    public ResponseAPI executeGetForUI(String path) {
        return getOAuthConfig().handle(path, null);
    }

    @Override
    public ResponseAPI executePostForUI(String path, byte[] content) {
        return getOAuthConfig().handle(path, content);
    }

    @Override
    public void enableOAuthForUI(int mode) {
        getOAuthConfig().setOAuthMode(mode);
    }

    /**
     * The lock on this ensures only one router is created even when several UI calls arrive at
     * once. Its Caller kind depends on isODBC at the moment of creation.
     */
    private RequestRouter getOAuthConfig() {
        synchronized (this) {
            if (this.oauthConfig == null) {
                if (isODBC()) {
                    this.oauthConfig = new RequestRouter(this, com.ddtek.portal.api.Caller.ODBC);
                } else {
                    this.oauthConfig = new RequestRouter(this, com.ddtek.portal.api.Caller.JDBC);
                }
            }
        }
        return this.oauthConfig;
    }

    /**
     * Sleeps until a fixed deadline even when interrupted. For example, with 1000 ms and an
     * interrupt after 300 ms, the interrupt status is restored and the loop sleeps the remaining
     * 700 ms.
     */
    public static void sleepFully(long milliseconds) {
        long deadline = System.currentTimeMillis() + milliseconds;
        while (milliseconds > 0) {
            try {
                Thread.sleep(milliseconds);
                milliseconds = 0;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                milliseconds = deadline - System.currentTimeMillis();
            }
        }
    }

    /**
     * A failure to register with DriverManager is ignored. The MetaDatabase registration still
     * runs, so the prefix, properties, handler and visitor are recorded either way.
     */
    protected static final void registerDriver(
        String prefix,
        PhoenixDriver driver,
        AbstractDriver dataSourceCore,
        AbstractConnectionProperties connectionProperties,
        DriverProperties driverProperties,
        Class<? extends RequestHandler> handler,
        Class<? extends QueryExpressionVisitor> visitor) {
        try {
            DriverManager.registerDriver(driver);
        } catch (Exception e) {
            // registration failures are ignored
        }
        MetaDatabase.registerDriver(prefix, dataSourceCore, connectionProperties, driverProperties, handler,
            visitor);
    }

    public static final String normalizeName(String driverName) {
        return MetaDatabase.getBuildId(driverName);
    }

    /**
     * Returns the first non-empty value of SCHEMAMAP, then DATABASENAME. If neither is set, it
     * returns the sanitized USER name, or "none" when USER is absent.
     */
    protected String getSchemaName(BaseConnectionProperties cprops) {
        String schemaName = cprops.get("SCHEMAMAP");
        if (schemaName != null && schemaName.length() > 0) {
            return schemaName;
        } else {
            schemaName = cprops.get("DATABASENAME");
            if (schemaName != null && schemaName.length() > 0) {
                return schemaName;
            } else {
                String userName = cprops.getProperty("USER");
                if (userName == null) {
                    return "none"; //$NON-NLS-1$
                } else {
                    return sanitizeUserName(userName);
                }
            }
        }
    }

    /**
     * Keeps only the part of the name before the first '@' and drops characters that could not
     * appear in a Java identifier at that position. For example, "1john.doe@corp" gives "johndoe":
     * '1' cannot start an identifier and '.' is never part of one.
     */
    protected static final String sanitizeUserName(String userName) {
        StringBuilder sb = new StringBuilder();
        int at = userName.indexOf('@');
        if (at == -1) {
            at = userName.length();
        }

        for (int i = 0; i < at; i++) {
            char ch = userName.charAt(i);
            if (sb.length() == 0) {
                if (Character.isJavaIdentifierStart(ch)) {
                    sb.append(ch);
                }
            } else {
                if (Character.isJavaIdentifierPart(ch)) {
                    sb.append(ch);
                }
            }
        }

        // For example, "123@x" leaves nothing in the first pass, so the result is "user123"; an
        // empty name gives just "user".
        if (sb.length() == 0) {
            // No identifier start character before '@': prefix the usable characters with "user"
            sb.append("user");
            for (int i = 0; i < at; i++) {
                char ch = userName.charAt(i);
                if (Character.isJavaIdentifierPart(ch)) {
                    sb.append(ch);
                }
            }
        }

        return sb.toString();
    }

    @Override
    protected String getLogFileName(String defaultName, BaseConnectionProperties cprops) {
        String value = cprops.get("LogConfigFile");
        String schema = getSchemaName(cprops);
        String logName = ClientConnection.lookupLogName(value, schema);
        return logName == null ? defaultName : logName;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Every call throws, so callers must not depend on a parent logger from this driver.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setODBC(boolean odbc) {
        this.odbc = odbc;
    }

    @Override
    public boolean isODBC() {
        return odbc;
    }
}
