/*
 * Supplies the shared behaviour of the Phoenix-based drivers: JDBC registration together with
 * metadata registration, command-style operations that write JSON or text to a stream or
 * directory, and lazily built handlers for OAuth and UI requests. Subclasses call initBase and
 * registerDriver, which hand the driver to the base class and to DriverManager and record its
 * database factory, properties, connector and visitor classes with MetaDatabase. The ODBC flag set
 * through setODBC decides which caller kind the OAuth configuration is built for, but only on the
 * first UI call, because that configuration is created once and then reused. Type metadata is
 * built by walking every type in the driver's TypeFactory by index and asking the native metadata
 * for the same index.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.FactoryAPI;
import com.ddtek.portal.api.IssueAPI;
import com.ddtek.portal.api.OAuthHandlerAPI;
import com.ddtek.portal.api.PropertiesAPI;
import com.ddtek.portal.api.ResponseAPI;
import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DriverNames;
import org.json.JSONArray;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.AbstractPhoenixProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.PropertyConfig;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.BaseConnector;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.ExpressionVisitor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc.BasePhoenixConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.portal.ConnectionConfigs;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.portal.OAuthHandler;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.portal.SchemaHandler;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.server.Server;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.command.CommandLauncher;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config.OAuthConfig;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyLoader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTypeException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ClientUtils;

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
     * System property keys that commandDitaModel sets for the duration of one connection and then
     * puts back.
     */
    public static final String ditaProperty = "dd.dita";
    public static final String longProperty = "dd.long";
    public static final String emitProperty = "dd.emit";
    /**
     * Created on first use by getConfigHandler and then shared by every later UI and OAuth call on
     * this driver.
     */
    private OAuthConfig oAuthConfig = null;
    protected static void initBase(PhoenixDriver phoenixDriver) {

        initDriver(phoenixDriver);
    }

    /**
     * Set through setODBC and read by isODBC; getConfigHandler consults it only once, when it
     * first builds oAuthConfig.
     */
    public boolean odbc = false;

    @Override
    public boolean isPhoenixDriver() {
        return true;
    }

    /**
     * Opens a connection to url with dd.dita and dd.long set to the given values and dd.emit
     * emptied, then turns the text dd.emit holds after opening into a newline-split JSON array
     * under "list", which is written to outputDir. Any Throwable, including a failed connection,
     * is recorded in the same JSON object instead of propagating, so output is still written.
     */
    @Override
    public void commandDitaModel(String dita, String longCB, String url, String outputDir) {
        // the system properties are only changed for the duration of the connection
        String oldDita = System.getProperty(ditaProperty);
        String oldLong = System.getProperty(longProperty);
        String oldEmit = System.getProperty(emitProperty);

        System.setProperty(ditaProperty, dita);
        System.setProperty(longProperty, longCB);
        // Emptied first so that only text placed in dd.emit while connecting is reported; if
        // nothing is placed there, the empty string splits into one element and the list holds a
        // single empty string.
        System.setProperty("dd.emit", "");

        JSONObject jsonObject = new JSONObject();
        JSONArray data = new JSONArray();
        jsonObject.put("list", data);
        String s;

        try {

            // The connection is closed right after dd.emit is read, before the properties are
            // restored.
            try (Connection connection = DriverManager.getConnection(url);) {
                s = System.getProperty("dd.emit");

                for (String item : s.split("\n")) data.put(item);
            }
        } catch (Throwable ex) {
            CommandLauncher.addError(ex, jsonObject);
        } finally {
            // A key that was absent before the call is removed rather than set back, because
            // System.setProperty rejects a null value.
            if (oldDita == null) System.getProperties().remove(ditaProperty);
            else System.setProperty(ditaProperty, oldDita);

            if (oldLong == null) System.getProperties().remove(longProperty);
            else System.setProperty(longProperty, oldLong);

            if (oldEmit == null) System.getProperties().remove(emitProperty);
            else System.setProperty(emitProperty, oldEmit);
        }

        // Runs after the finally block, so the system properties are already restored when the
        // result is written.
        CommandLauncher.write(jsonObject, outputDir, System.out);
    }

    /**
     * Copies a bundled JSON options file to out: odbcOptions.json for an ODBC caller,
     * jdbcOptions.json otherwise, from a folder named by the driver name with its Driver suffix
     * removed and lowercased. For example, a name reduced to Sample gives
     * /com/zalmeto/aperturedatastudio/jdbc/sample/jdbcOptions.json for a JDBC caller. A read
     * failure prints its stack trace to the same stream instead of throwing.
     */
    @Override
    public void commandOptions(Caller caller, PrintStream out) {
        String jsName = caller == Caller.ODBC ? "odbcOptions.json" : "jdbcOptions.json";
        String options = String.format("/com/zalmeto/aperturedatastudio/jdbc/%s/%s", DriverNames.getSimpleNameWithoutSuffix(toString(), "Driver").toLowerCase(), jsName);

        try (InputStream is = RestSession.getResourceStream(null, null, options)) {

            out.write(StringUtils.readBytes(is, null));
        } catch (IOException ex) {

            ex.printStackTrace(out);
        }
    }

    /**
     * Packs the recorder and config directories into zipFile through ZipRecorder and reports the
     * file name with singular or plural counts, so 1 prints "- 1 Connection" and 3 prints "- 3
     * Connections". An IOException goes to System.err, not to out.
     */
    @Override
    public void commandRecToZip(String recorderDir, String configDir, String zipFile, PrintStream out) {
        try {

            ZipRecorder.ZipResult zipResult = ZipRecorder.createZip(
                    recorderDir,
                    configDir,
                    zipFile);

            out.println(zipResult.fileName + " file created");
            out.println(zipResult.connectionCount == 1 ? "- 1 Connection" : String.format("- %s Connections", zipResult.connectionCount));
            out.println(zipResult.snapshotCount == 1 ? "- 1 Snapshot" : String.format("- %s Snapshots", zipResult.snapshotCount));

        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
    }

    @Override
    public void commandServer(String[] inputArgs) {
        Server.main(inputArgs);
    }


    /**
     * Returns a JSON object with one entry per factory type, keyed by the type's external native
     * name and holding its JDBC type, precision, the native metadata values for the same index,
     * SQL_DATA_TYPE and ORDINAL (the index). Two types sharing an external name would leave only
     * the later one, since JSONObject.put replaces an existing key.
     */
    public JSONObject buildTypeMetadata() {
        JSONObject root = new JSONObject();
        DriverApiBase metadata = MetaDatabase.factoryForDriver(this);
        TypeFactory typeFactory = metadata.getTypeFactory();
        // A MetaDatabase with an empty name and the default client, used in this method only to
        // create the native metadata below.
        MetaDatabase database = new MetaDatabase(metadata.getDriver(), "", ClientUtils.getDefault());
        PropertyLoader loader = new PropertyLoader();
        BaseColumnType defaultType = typeFactory.getDefaultString(null);
        // Added to the loader before buildProperties runs, so its entries are present when the
        // properties are built.
        ResourceBundle bundle = ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc.CloudLocal");
        if (bundle != null) {
            loader.addBundle(bundle);
        }

        com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractNativeMetaData nativeMetaData;
        try {
            // Built from an empty URL and a null map; the exception ExceptionFactory returns must
            // be unchecked, since this method declares no throws clause.
            nativeMetaData = metadata.createNativeMetaData(database, loader.buildProperties((FactoryAPI) metadata, "", (Map) null));
        } catch (PropertyTypeException ex) {

            throw ExceptionFactory.propertyTypeException(ex);
        }

        for (int i = 0; i < typeFactory.getCount(); i++) {
            BaseColumnType bt = typeFactory.getType(i);

            JSONObject typeJsonObject = new JSONObject();
            root.put(bt.getExternalNativeName(), typeJsonObject);
            typeJsonObject.put("DATA_TYPE", bt.getJDBCType());
            typeJsonObject.put("PRECISION", bt.getJDBCPrecision());

            // The native metadata values can be null or of other types; only String, Integer and
            // Boolean results become keys, so a type's entry may lack some of these columns.
            putIfSupported(typeJsonObject, "LITERAL_PREFIX", nativeMetaData.getLiteralPrefix(i));
            putIfSupported(typeJsonObject, "LITERAL_SUFFIX", nativeMetaData.getLiteralSuffix(i));
            putIfSupported(typeJsonObject, "CREATE_PARAMS", nativeMetaData.getTypeCreateParams(i));
            putIfSupported(typeJsonObject, "NULLABLE", nativeMetaData.getTypeNullable(i));
            putIfSupported(typeJsonObject, "CASE_SENSITIVE", nativeMetaData.getTypeCaseSensitive(i));
            putIfSupported(typeJsonObject, "SEARCHABLE", nativeMetaData.getTypesSearchable(i));
            putIfSupported(typeJsonObject, "UNSIGNED_ATTRIBUTE", nativeMetaData.getTypesUnsignedAttribute(i));
            putIfSupported(typeJsonObject, "FIXED_PREC_SCALE", nativeMetaData.getTypeFixedPrecScale(i));
            putIfSupported(typeJsonObject, "AUTO_INCREMENT", nativeMetaData.getTypeAutoIncrement(i));
            putIfSupported(typeJsonObject, "LOCAL_TYPE_NAME", nativeMetaData.getTypeLocalName(i));
            putIfSupported(typeJsonObject, "MINIMUM_SCALE", nativeMetaData.getTypeMinScale(i));
            putIfSupported(typeJsonObject, "MAXIMUM_SCALE", nativeMetaData.getTypeMaxScale(i));
            putIfSupported(typeJsonObject, "NUM_PREC_RADIX", nativeMetaData.getTypeNumPrecRadix(i));

            typeJsonObject.put("SQL_DATA_TYPE", nativeMetaData.getTypeSqlType(i));
            typeJsonObject.put("ORDINAL", i);

            // Identity comparison: only the exact instance the factory returned as its default
            // string type is marked IS_DEFAULT_TYPE true.
            if (defaultType == bt) {

                putIfSupported(typeJsonObject, "IS_DEFAULT_TYPE", true);
            }
        }
        return root;
    }

    // values of other types are not written
    private static void putIfSupported(JSONObject jsonObject, String key, Object object) {
        // instanceof is false for null, so null values are skipped too; the unboxing casts select
        // JSONObject's int and boolean put overloads.
        if (object instanceof String) {
            jsonObject.put(key, (String) object);
        } else if (object instanceof Integer) {
            jsonObject.put(key, (int) (Integer) object);
        } else if (object instanceof Boolean) {
            jsonObject.put(key, (boolean) (Boolean) object);
        }
    }

    /**
     * A new handler is built on every call; nothing is cached here.
     */
    @Override
    public OAuthHandlerAPI newOAuthHandler(String callbackUri, int callbackTimeout) {
        return new OAuthHandler(callbackUri, callbackTimeout);
    }

    @Override
    public SchemaHandlerAPI newSchemaHandler() {
        return new SchemaHandler(this);
    }

    /**
     * Loads connection options for the driver name without its Driver suffix and the given url,
     * passing issues through; a URISyntaxException is wrapped in an IOException so callers see
     * only the declared type.
     */
    @Override
    public PropertiesAPI getDriverProperties(String url, Map<String, IssueAPI> issues) throws IOException {
        String name = DriverNames.getSimpleNameWithoutSuffix(toString(), "Driver");
        try {

            return ConnectionConfigs.loadOptions(
                    name,
                    url,
                    issues, null);

        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /**
     * Both UI entry points go through the same lazily created OAuthConfig; a GET passes a null
     * body.
     */
    @Override
    public ResponseAPI executeGetForUI(String param) {
        return getConfigHandler().execute(param, null);
    }

    @Override
    public ResponseAPI executePostForUI(String param, byte[] body) {
        return getConfigHandler().execute(param, body);
    }

    @Override
    public void enableOAuthForUI(int port) {
        getConfigHandler().enableOAuth(port);
    }

    /**
     * Creates the OAuthConfig under this object's monitor so that concurrent first calls build
     * only one; the caller kind comes from isODBC at that moment and is not revisited afterwards.
     */
    private OAuthConfig getConfigHandler() {
        synchronized (this) {
            if (oAuthConfig == null) {
                if (isODBC()) this.oAuthConfig = new OAuthConfig(this, Caller.ODBC);
                else this.oAuthConfig = new OAuthConfig(this, Caller.JDBC);
            }
        }
        return this.oAuthConfig;
    }

    // keeps sleeping after an interrupt until the full timeout has passed, then restores the interrupt flag
    public static void sleepUninterruptibly(long timeout) {
        long remaining = timeout;

        // The deadline is fixed once, so after an interrupt the remaining time is recomputed from
        // it: with a timeout of 1000 and an interrupt after about 300 ms, the next sleep asks for
        // about 700 ms.
        long endOfTime = System.currentTimeMillis() + remaining;
        while (remaining > 0) {
            try {
                Thread.sleep(remaining);
                remaining = 0;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                remaining = endOfTime - System.currentTimeMillis();
            }
        }
    }

    /**
     * Registers the driver with DriverManager and records the database factory, property source,
     * property config, connector class and visitor class under name in MetaDatabase.
     */
    protected static final void registerDriver(
            String name,
            PhoenixDriver driver,
            DriverApiBase database, AbstractPhoenixProperties source, PropertyConfig configs,
            Class<? extends BaseConnector> connector,
            Class<? extends ExpressionVisitor> visitor
    ) {
        try {

            // Any exception from DriverManager is discarded, so the MetaDatabase registration
            // below still runs.
            DriverManager.registerDriver(driver);
        } catch (Exception ignored) {
        }

        MetaDatabase.register(
                name,
                database, source, configs,
                connector,
                visitor);
    }

    /**
     * Quoting is left entirely to MetaDatabase.buildIdFor.
     */
    public static final String quoteIdentifier(String identifier) {

        return MetaDatabase.buildIdFor(identifier);
    }

    /**
     * Picks the schema name in order of preference: a non-empty SCHEMAMAP, then a non-empty
     * DATABASENAME, then an identifier derived from USER; with no USER property the result is
     * "none". Empty strings count as missing.
     */
    protected String getSchemaName(BaseConnectionProperties properties) {
        String schema = properties.getStringValue("SCHEMAMAP");
        if (null != schema && schema.length() > 0) return schema;

        schema = properties.getStringValue("DATABASENAME");
        if (null != schema && schema.length() > 0) return schema;

        String user = properties.getProperty("USER");
        if (null == user) return "none";
        return userToIdentifier(user);
    }

    // builds a Java identifier from the part of the user name before '@'
    protected static final String userToIdentifier(String userName) {
        // Leading characters that cannot start an identifier are dropped and later ones that
        // cannot continue it are skipped, so 9ab.c@x becomes abc.
        StringBuilder sb = new StringBuilder();
        int atIndex = userName.indexOf('@');
        // Without an '@' the whole name is scanned.
        if (atIndex == -1) atIndex = userName.length();

        for (int i = 0; i < atIndex; i++) {
            char token = userName.charAt(i);

            if (sb.length() == 0) {
                if (Character.isJavaIdentifierStart(token)) sb.append(token);

            } else {
                if (Character.isJavaIdentifierPart(token)) sb.append(token);
            }
        }

        // If no character could start an identifier, the prefix user is added and every
        // identifier-part character is kept, so 123 becomes user123; a name that begins with '@'
        // gives just user.
        if (sb.length() == 0) {
            sb.append("user");

            for (int i = 0; i < atIndex; i++) {
                char token = userName.charAt(i);
                if (Character.isJavaIdentifierPart(token)) sb.append(token);
            }
        }
        return sb.toString();
    }

    /**
     * Resolves the LogConfigFile property against the schema name from getSchemaName; when that
     * yields null, the logConfig passed in is returned unchanged.
     */
    @Override
    protected String resolveLogConfig(String logConfig, BaseConnectionProperties cProperties) {
        String res = BasePhoenixConnection.resolveLogConfigFile(cProperties.getStringValue("LogConfigFile"), getSchemaName(cProperties));
        if (res == null) {
            return logConfig;
        } else {
            return res;
        }
    }

    /**
     * Always throws; this driver provides no parent logger.
     */
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setODBC(boolean isODBC) {

        this.odbc = isODBC;
    }

    @Override
    public boolean isODBC() {

        return this.odbc;
    }

    /**
     * Same result as buildTypeMetadata, returned as Object.
     */
    @Override
    public Object commandTypeMetadata() {

        return buildTypeMetadata();
    }
}
