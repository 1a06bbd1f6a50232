/*
 * Opens and serves one Snowflake JDBC connection for the statement layer inherited from
 * AbstractPhoenixStatement. open() turns the connection options into a Snowflake URL and a
 * Properties set and picks an authenticator (password, OAuth token, browser sign-on or key pair).
 * It connects only when no connection exists yet, and on Java 16 or later runs a probe query that
 * can switch the session's results to JSON. Later calls share the single connection field:
 * pass-through statements set the session time zone once, and metadata calls either reshape driver
 * results or turn hard-coded type rows into in-memory QueryResult batches, applying the same type
 * remapping as getDriverCustomMappedType. Driver SQL errors leave through generatePhoenixError,
 * which reads the flag that open() recorded.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.adapter;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDatabaseMetaData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.TypeInfoEntry;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.TypeInfoList;
import net.snowflake.client.jdbc.SnowflakeDriver;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixStatement;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CharArrayJsonReader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AdapterContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.StatementRequest;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.BaseRequest;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryBlock;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SimpleColumnCallback;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ArrayRowCollector;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ParameterBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.ResultCallback;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DataType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.Security;
import java.sql.DatabaseMetaData;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Snowflake adapter implementation; implements methods of the AbstractPhoenixStatement as
 * necessary.
 *
 */
@SuppressWarnings({"squid:S1192"})
public class SnowflakeSession extends AbstractPhoenixStatement {

    // Set by open() when ArrowFallbackToJson is exactly "Disable". generatePhoenixError then
    // raises Arrow initializer failures as a distinct adapter error instead of passing the driver
    // message through.
    private boolean arrowFallbackDisabled;
    // Values written to the driver's "authenticator" property. open() picks one of these from
    // AuthenticationMethod only when no explicit Authenticator option is given. It compares the
    // OAuth and key-pair values without regard to case.
    private static final String AUTHENTICATOR_OAUTH = "oauth";
    private static final String AUTHENTICATOR_SNOWFLAKE = "snowflake";
    private static final String AUTHENTICATOR_EXTERNAL_BROWSER = "externalBrowser";
    private static final String AUTHENTICATOR_KEY_PAIR_JWT = "SNOWFLAKE_JWT";

    // Read from the configuration options, not the connection options, during open(). Only the
    // value 1 has an effect: BIGINT columns reported wider than 19 digits then surface as NUMERIC,
    // both in getDriverCustomMappedType and in getColumnsNative rows. Until open() runs the field
    // holds 0, so no remapping happens.
    private int integerFieldMapping;

    /**
     * @param db               the driver
     * @param adapterContext   the adapter context
     * @param options          the connection options
     * @param configOptions    the configuration options
     * @param metaDatabase     the metadata database
     */
    public SnowflakeSession(
                            AbstractDriver db,
                            AdapterContext adapterContext,
                            ConnectionOptions options,
                            ConnectionOptions configOptions,
                            MetaDatabase metaDatabase) {
        // Only stores the inputs in the base class and resets two inherited fields; no network
        // work happens until open().
        super(db, adapterContext, options, configOptions, metaDatabase);
        // open() creates a connection only while this is null, so calling open() again reuses the
        // existing one.
        connection = null;
        procedureDetailsEnabled = false;

    }

    // Fallback OAuth token, used by open() only when the AccessToken option is null or empty; the
    // option takes precedence over this field.
    char[] accessToken = null;

    // Guards setClientTimezone so that the ALTER SESSION runs for the first pass-through statement
    // only.
    boolean clientTimezoneSet = false;

    @Override
    public String getColumnTypeName(ResultSetMetaData rsmd, int column)
        throws java.sql.SQLException {
        // Timestamp variants are returned under the driver's own name (any name starting with
        // TIMESTAMP). Every other type yields null, leaving the name to the caller.
        String type = rsmd.getColumnTypeName(column);
        if (type.startsWith("TIMESTAMP")) {
            return type;
        }
        return null;
    }

    // Sets the server session's time zone to the zone of the owning session's calendar. It needs
    // the connection made by open(), so it must not run before open() has succeeded.
    void setClientTimezone() {

        try (java.sql.Statement stmt = connection.createStatement()) {
            // The zone ID, for example "UTC" or "Europe/Berlin", is embedded as a quoted literal
            // in the ALTER SESSION text.
            String timezoneName = getOwnerContext().getOwnerSession().getCalendar().getTimeZone().getID();
            stmt.execute("ALTER SESSION SET TIMEZONE = '" + timezoneName + "';");
        } catch (java.sql.SQLException ex) {
            throw ExceptionFactory.fromSqlException(ex);
        }
    }

    @Override
    public BaseRequest getPassthruStatement(String baseQuery) {
        // The flag is set only after setClientTimezone returns. A failure there throws out of this
        // method first, so the next pass-through statement tries the time zone again.
        if (!clientTimezoneSet) {
            setClientTimezone();
            clientTimezoneSet = true;
        }
        return super.getPassthruStatement(baseQuery);
    }

    @Override
    public int getDriverCustomMappedType(int jdbcType, int byteCount) {

        // Rules are checked in order and the first match wins; anything unmatched goes through
        // ColumnType.jdbcCodeOf. Example: BIGINT with byteCount 38 and integerFieldMapping 1
        // becomes NUMERIC. BIGINT with byteCount 19, or with mapping 0, falls to the default path
        // instead.
        if (Types.BIT == jdbcType) {
            // Map BIT types to BOOLEAN
            return Types.BOOLEAN;
        } else if (Types.TIMESTAMP_WITH_TIMEZONE == jdbcType) {
            // Map timestamps with time zone to plain timestamps
            return Types.TIMESTAMP;
        } else if (Types.BIGINT == jdbcType
            && byteCount > 19
            && integerFieldMapping == 1) {
            // With integer field mapping mode 1, map big integers wider than 19 digits to NUMERIC
            return Types.NUMERIC;
        }

        return ColumnType.jdbcCodeOf(jdbcType);
    }

    // Everything else here that touches connection, such as the time-zone setup and
    // getColumnsNative, relies on this method having succeeded first.
    @Override
    public void open() throws PhoenixException {
        // The connection options feed the URL and the driver properties; the configuration options
        // supply only IntegerFieldMapping.
        ConnectionOptions options = getOptions();
        ConnectionOptions configOptions = getConfigOptions();

        // AccountName wins and servername is the fallback. If both are null or empty, open() fails
        // with an adapter error before any other option is read.
        String accountname = options.getString("AccountName");
        if (StringUtils.isNullOrEmpty(accountname)) {
            accountname = options.getString("servername");
            if (StringUtils.isNullOrEmpty(accountname)) {
                throw PhoenixErrorFactory
                    .createErrorForCode(11200);
            }
        }

        String db = options.getString("DatabaseName");
        String filePath = null;
        String user = options.getString("User");
        String schema = options.getString("Schema");
        String appName = options.getString("PartnerApplicationName");
        String role = options.getString("RoleName");
        String warehouse = options.getString("Warehouse");
        Integer loginTimeout = options.getInteger("loginTimeout");
        Integer queryTimeout = options.getInteger("QueryTimeout");
        Boolean disableSocksProxy = options.getBoolean("DisableSocksProxy");
        String passcode = options.getString("Passcode");
        String passcodeInPassword = options.getString("PasscodeInPassword");
        Boolean clientSessionKeepAlive = options.getBoolean("ClientSessionKeepAlive");
        Boolean clientMetadataUseSessionDatabase = options
            .getBoolean("UseSessionDatabaseForMetadata");
        integerFieldMapping = configOptions
            .getInteger("IntegerFieldMapping");

        // Starts as the empty string, so an absent or empty Password option adds no "password"
        // property further down.
        String password = "";
        char[] passwordBuffer = options.getCharArray("Password");
        if (passwordBuffer != null && passwordBuffer.length > 0) {
            password = new String(passwordBuffer);
        }

        String authenticator = options.getString("Authenticator");
        String authenticationMethod = options
            .getString("AuthenticationMethod");
        // An explicit Authenticator option is passed through as given. Otherwise
        // AuthenticationMethod chooses: "OAuth2", "BrowserBasedSSO" and "KeyPair" map to their
        // constants, and any other value selects the default snowflake authenticator. Example:
        // "KeyPair" becomes SNOWFLAKE_JWT.
        if (StringUtils.isNullOrEmpty(authenticator)) {
            switch (authenticationMethod) {
                case "OAuth2":
                    authenticator = AUTHENTICATOR_OAUTH;
                    break;
                case "BrowserBasedSSO":
                    authenticator = AUTHENTICATOR_EXTERNAL_BROWSER;
                    break;
                case "KeyPair":
                    authenticator = AUTHENTICATOR_KEY_PAIR_JWT;
                    break;
                default:
                    authenticator = AUTHENTICATOR_SNOWFLAKE;
            }
        }

        Properties properties = new Properties();

        StringBuilder connectionString = new StringBuilder("jdbc:snowflake://" + accountname + ".snowflakecomputing.com");

        // Each optional string setting is added only when it is non-empty, so empty strings never
        // reach the driver as values.
        if (!StringUtils.isNullOrEmpty(db)) {
            properties.put("db", db);
        }

        if (!StringUtils.isNullOrEmpty(warehouse)) {
            properties.put("warehouse", warehouse);
        }

        if (!StringUtils.isNullOrEmpty(schema)) {
            properties.put("schema", schema);
        }

        if (!StringUtils.isNullOrEmpty(appName)) {
            properties.put("application", appName);
        }

        if (!StringUtils.isNullOrEmpty(role)) {
            properties.put("role", role);
        }

        // authenticator is never empty at this point, because the switch above fills it whenever
        // the option was empty, so this property is always sent.
        if (!StringUtils.isNullOrEmpty(authenticator)) {
            properties.put("authenticator", authenticator);
        }

        // OAuth sends the token as the "token" property; if both the option and the field are
        // empty, the token is the empty string. Key-pair authentication delegates to
        // updateKeyPairAuthProperties, which adds either a parsed key object or a key file path.
        // Other authenticators add nothing here.
        if (authenticator.equalsIgnoreCase(AUTHENTICATOR_OAUTH)) {
            String accessTokenString = "";
            char[] accessTokenChars = options.getCharArray("AccessToken");
            if (!StringUtils.isNullOrEmptyChars(accessTokenChars)) {
                accessTokenString = new String(accessTokenChars);
            } else if (!StringUtils.isNullOrEmptyChars(accessToken)) {
                accessTokenString = new String(accessToken);
            }
            properties.put("token", accessTokenString);
        } else if (authenticator.equalsIgnoreCase(AUTHENTICATOR_KEY_PAIR_JWT)) {

            updateKeyPairAuthProperties(options, properties);
        }

        // Both timeouts are forwarded only when set and positive; 0 or a negative value leaves the
        // property unset.
        if (loginTimeout != null && loginTimeout > 0) {
            properties.put("loginTimeout", loginTimeout);
        }

        if (queryTimeout != null && queryTimeout > 0) {
            properties.put("queryTimeout", queryTimeout);
        }
        // This flag, like the keep-alive and session-database flags below, is forwarded only when
        // it is true; false and null both omit the property.
        if (disableSocksProxy != null && disableSocksProxy) {
            properties.put("disableSocksProxy", disableSocksProxy);
        }
        if (!StringUtils.isNullOrEmpty(passcode)) {
            properties.put("passcode", passcode);
        }
        if (!StringUtils.isNullOrEmpty(passcodeInPassword)) {
            properties.put("passcodeInPassword", passcodeInPassword);
        }
        if (clientSessionKeepAlive != null && clientSessionKeepAlive) {
            properties.put("CLIENT_SESSION_KEEP_ALIVE", clientSessionKeepAlive);
        }
        if (clientMetadataUseSessionDatabase != null && clientMetadataUseSessionDatabase) {
            properties
                .put("CLIENT_METADATA_USE_SESSION_DATABASE", clientMetadataUseSessionDatabase);
        }

        // The password comes from the char buffer converted at the top of open(), so only a
        // non-empty buffer produces the property.
        if (!StringUtils.isNullOrEmpty(user)) {
            properties.put("user", user);
        }

        if (!StringUtils.isNullOrEmpty(password)) {
            properties.put("password", password);
        }

        // Proxy settings apply only when both a host and a positive port are given. In that case
        // the port is sent as a string, user and password are added if present, and useProxy is
        // set. A host with port 0 skips the whole block.
        String strHost = options.getString("ProxyHost");
        int iPort = options.getInteger("ProxyPort");
        if (!StringUtils.isNullOrEmpty(strHost) && iPort > 0) {
            properties.put("proxyHost", strHost);
            properties.put("proxyPort", String.valueOf(iPort));

            String strUser = options.getString("ProxyUser");
            if (!StringUtils.isNullOrEmpty(strUser)) {
                properties.put("proxyUser", strUser);
            }
            char[] strPassword = options.getCharArray("ProxyPassword");
            if (!StringUtils.isNullOrEmptyChars(strPassword)) {
                properties.put("proxyPassword", new String(strPassword));
            }
            properties.put("useProxy", true);
        }
        // These three properties are set on every connection, whatever the options say;
        // DisableOCSPChecks is passed as a primitive boolean.
        properties.put("JDBC_TREAT_DECIMAL_AS_INT", true);

        properties.put("JDBC_USE_SESSION_TIMEZONE", false);

        properties.put("DisableOCSPChecks", options.getBoolean("DisableOCSPChecks").booleanValue());

        try {
            // A repeated open() keeps the current connection but still repeats the Arrow probe
            // below.
            if (connection == null) {
                connection = new SnowflakeDriver().connect(connectionString.toString(), properties);
            }
        }
        catch (java.sql.SQLException ex) {
            // A driver SQLException, for example a failed login, is converted to the adapter's
            // exception type and ends open().
            throw ExceptionFactory.fromSqlException(ex);
        }

        // Unless the JSON fallback is explicitly disabled, check on Java 16 or later
        // that the Arrow result path works, and fall back to JSON (with a warning) if it fails
        String arrowFallbackOption = options.getString("ArrowFallbackToJson");
        // Only the exact value "Disable" turns the probe off; null, "Enable", "Warn" and anything
        // else keep it on. "Enable" and "Warn" only choose the log level used for the fallback
        // warning.
        arrowFallbackDisabled = "Disable".equals(arrowFallbackOption);
        // On Java 15 or earlier the probe is skipped entirely.
        if (!arrowFallbackDisabled && isJavaGreaterOrEqual16()) {
            try (java.sql.Statement stmt = connection.createStatement()) {
                // Getting a result is enough: no rows are read, and the result set and statement
                // are closed by the try-with-resources blocks.
                try (java.sql.ResultSet rs = stmt.executeQuery("SELECT 1")) {
                    // This is just a smoke test to ensure the Arrow code path can
                    // execute successfully
                }
            }
            catch (Exception ex) {
                // On Java 16 or later the Arrow code path may fail with an initializer error
                // rather than an SQLException, so any exception is caught here

                // Log the exception we got but we will not re-throw.
                // ALTER SESSION is needed to switch to json if possible.
                boolean isLoggable = (logBuilder != null && logBuilder.isLoggable(Level.FINE));
                if (isLoggable) {
                    logBuilder
                        .startLogMessage()
                        .addLogPair(
                            "JSON fallback",
                            "INFORMATION_SCHEMA.SCHEMATA query execution failed with exception: "
                                + ex.getMessage())
                        .log(Level.FINE, this.getClass().getName() + ".open");
                }

                // Only a failure whose message mentions apache.arrow.memory triggers the switch to
                // JSON. Any other probe failure is logged at FINE and swallowed, so open() still
                // returns normally with the connection unchanged.
                if (isArrowInitializerError(ex.getMessage())) {
                    try (java.sql.Statement stmt = connection.createStatement()) {
                        // Runs on the same connection, so the JSON result format applies to every
                        // later query in this session.
                        stmt.executeUpdate("ALTER SESSION SET JDBC_QUERY_RESULT_FORMAT='JSON'");

                        // create warning
                        PhoenixException warning =
                            PhoenixErrorFactory.createErrorForCode(
                                11202);
                        // The warning is attached to the session on every successful fallback,
                        // whether or not it is also logged. With "Enable" it is also logged at
                        // CONFIG.
                        addWarning(warning);
                        // log a message if a warning
                        if ("Enable".equals(arrowFallbackOption)
                            && logBuilder != null
                            && logBuilder.isLoggable(Level.CONFIG)) {
                            logBuilder
                                .startLogMessage()
                                .addLogPair("JSON fallback warning", warning.getMessage())
                                .log(Level.CONFIG, this.getClass().getName() + ".open");
                        }

                        // With "Warn" the same warning is logged at WARNING; any other option
                        // value leaves the warning attached but unlogged.
                        if ("Warn".equals(arrowFallbackOption)
                            && logBuilder != null
                            && logBuilder.isLoggable(Level.WARNING)) {
                            logBuilder
                                .startLogMessage()
                                .addLogPair("JSON fallback warning", warning.getMessage())
                                .log(Level.WARNING, this.getClass().getName() + ".open");
                        }
                    }

                    catch (Exception exAlter) {
                        // If the ALTER SESSION itself fails, the error is only logged at FINE and
                        // open() still returns normally with the Arrow format left in place.
                        if (isLoggable) {
                            logBuilder
                                .startLogMessage()
                                .addLogPair(
                                    "JSON fallback",
                                    "Setting JSON query format failed with exception: "
                                        + exAlter.getMessage())
                                .log(Level.FINE, this.getClass().getName() + ".open");
                        }
                    }
                }
            }
        }
    }

    // Adds key-pair credentials to the driver properties from one of two sources. PEM text in
    // PrivateKeyContent is parsed here into a PrivateKey object; otherwise a path from
    // PrivateKeyFile is handed to the driver. Unreadable PEM, an unsupported PEM object, or a
    // missing or unreadable file raises an adapter error, so open() fails before connecting.
    private void updateKeyPairAuthProperties(ConnectionOptions options, Properties properties) {
        char[] privateKeyContent = options.getCharArray("PrivateKeyContent");
        char[] privateKeyPassphrase = options.getCharArray("PrivateKeyPassphrase");

        if (!StringUtils.isNullOrEmptyChars(privateKeyContent)) {

            // Registers the Bouncy Castle provider in the JVM-wide Security list only when it is
            // absent, so repeated calls add it once. The key converter below asks for this
            // provider by the name "BC".
            if (Security.getProvider("BC") == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
            // PEMParser reads the first PEM object from the in-memory characters, and the
            // try-with-resources closes the parser on every path.
            try (PEMParser pemParser = new PEMParser(new CharArrayJsonReader(privateKeyContent))) {
                PrivateKeyInfo privateKeyInfo = null;
                Object privateKey = pemParser.readObject();

                // Three PEM shapes are accepted: an encrypted PKCS#8 key decrypted with
                // PrivateKeyPassphrase, a traditional key pair whose private half is taken, and an
                // unencrypted PKCS#8 key used as is. Anything else, including a null from
                // readObject, leaves privateKeyInfo null.
                if (privateKey instanceof PKCS8EncryptedPrivateKeyInfo) {
                    PKCS8EncryptedPrivateKeyInfo encryptPKInfo = (PKCS8EncryptedPrivateKeyInfo) privateKey;
                    InputDecryptorProvider decryptProv = new JceOpenSSLPKCS8DecryptorProviderBuilder()
                        .build(privateKeyPassphrase);
                    privateKeyInfo = encryptPKInfo.decryptPrivateKeyInfo(decryptProv);
                } else if (privateKey instanceof PEMKeyPair) {
                    privateKeyInfo = ((PEMKeyPair) privateKey).getPrivateKeyInfo();
                } else if (privateKey instanceof PrivateKeyInfo) {
                    privateKeyInfo = (PrivateKeyInfo) privateKey;
                }
                // Unsupported or absent key data stops here with an adapter error instead of
                // sending no key to the driver.
                if (privateKeyInfo == null) {
                    throw PhoenixErrorFactory
                        .createErrorForCode(11209);
                }
                // The parsed key goes into the properties as an object under "privateKey", so no
                // key file is involved on this path.
                PrivateKey pk = new JcaPEMKeyConverter().setProvider("BC").getPrivateKey(privateKeyInfo);
                properties.put("privateKey", pk);

            } catch (IOException | OperatorCreationException | PKCSException sqlEx) {
                // Parse, decryptor-setup and decryption failures are wrapped into an adapter error
                // that keeps the original exception as its cause.
                throw PhoenixErrorFactory
                    .createErrorWithCause(logBuilder, sqlEx, 11205);
            }
        } else {
            // The path is checked before connecting. It must name an existing regular file (a
            // directory fails) and must be readable, and each failure raises its own adapter
            // error.
            String privateKeyFileName = options.getString("PrivateKeyFile");
            File privateKeyFile = new File(privateKeyFileName);

            if (!privateKeyFile.isFile()) {
                throw PhoenixErrorFactory
                    .createErrorForCode(11207);
            }

            if (!Files.isReadable(Paths.get(privateKeyFileName))) {
                throw PhoenixErrorFactory
                    .createErrorForCode(11208);
            }

            // Only the path goes into the properties; the file's content is not read by this
            // method.
            properties.put("private_key_file", privateKeyFileName);

            // A passphrase is forwarded only when it is non-empty, together with
            // enableBouncyCastle set to true. With no passphrase neither property is sent.
            if (!StringUtils.isNullOrEmptyChars(privateKeyPassphrase)) {
                properties.put("private_key_pwd", new String(privateKeyPassphrase));
                properties.put("enableBouncyCastle", true);
            }

        }
    }

    // Recognises Arrow start-up failures by message text alone: the result is true only for a
    // non-null message that contains "apache.arrow.memory". Both the open() probe and
    // generatePhoenixError use this test, so they react to the same failures.
    private boolean isArrowInitializerError(String errMsg) {
        return errMsg != null && errMsg.contains("apache.arrow.memory");
    }

    // Reads the java.version property. For the old "1.x" scheme the second component is the major
    // version, otherwise the first is. Examples: "1.8.0_292" gives 8 and false, "17.0.2" gives 17
    // and true, and "16" gives 16 and true.
    private boolean isJavaGreaterOrEqual16() {
        final String javaVersionStr = System.getProperty("java.version");
        final String versionComponents[] = javaVersionStr.split("\\.");
        final int version = Integer.parseInt(versionComponents[(versionComponents[0].equals("1") ? 1 : 0)]);
        return version >= 16;
    }

    // Never returns normally: every path throws. When open() recorded ArrowFallbackToJson=Disable
    // and the message names the Arrow memory package, a dedicated adapter error is raised with the
    // SQLException as its cause. Otherwise the driver's message, SQL state and vendor code are
    // rethrown in the adapter's exception type.
    @Override
    protected QueryResult generatePhoenixError(SQLException ex) {

        String originalErrorMessage = ex.getMessage();
        String errMsg = null;

        if (arrowFallbackDisabled && isArrowInitializerError(originalErrorMessage)) {
            // Arrow failed to initialize and the JSON fallback is disabled
            throw PhoenixErrorFactory
                .createErrorWithCause(logBuilder, ex, 11203);
        } else {

            errMsg =originalErrorMessage;

        }
        throw ExceptionFactory.createException(errMsg, ex.getSQLState(), ex.getErrorCode());
    }

    @Override
    public RowCursor executeReader(QueryBlock query, long maxRows, boolean forwardOnly)
        throws PhoenixException {
        // Every query gets a new SnowflakeReader bound to this session; maxRows and forwardOnly
        // are not used here.
        return new SnowflakeReader(query, this);
    }

    // Builds the type-info result without querying the server. The column layout comes from
    // BaseDatabaseMetaData.getProxyTableColumns(3), each column's type passes through
    // getDriverCustomMappedType, and each hard-coded TypeInfoEntry becomes one in-memory row
    // converted to those column types.
    @Override
    @SuppressWarnings({"squid:S135", "squid:S3776"})
    public QueryResult getTypeInfoNative() throws java.sql.SQLException {
        TypeInfoList knownTypeInfoList = getTypeInfoHardCoded();

        ParameterBatch paramBatch = new ArrayRowCollector();
        QueryResult result = QueryResult.fromBatch(paramBatch);
        BaseDatabaseMetaData.TypeDescriptor[] baseMetadata = BaseDatabaseMetaData.getProxyTableColumns(3);

        int desiredColumnCount = baseMetadata.length;
        result.metaData = ResultCallback.withColumnCount(desiredColumnCount);
        for (int i = 0; i < desiredColumnCount; i++) {
            result.metaData.columnDescriptors[i] = new SimpleColumnCallback(null, null, null, baseMetadata[i].getName());
            result.metaData.columnNames[i] = baseMetadata[i].getName();
            // With byteCount 0 the BIGINT-to-NUMERIC rule can never fire for these columns, while
            // BIT and timestamp-with-zone columns are still remapped.
            result.metaData.columnTypes[i] = DataType.fromJdbcType(getDriverCustomMappedType(baseMetadata[i].getType(), 0));
        }

        for (int i = 0; i < knownTypeInfoList.count(); i++) {
            TypeInfoEntry entry = knownTypeInfoList.get(i);
            Object[] rowData = new Object[desiredColumnCount];

            // Each value is converted to its column's declared type. The indexes assume the column
            // order returned by getProxyTableColumns(3), so changing that layout means changing
            // these assignments too.
            rowData[0] = StatementRequest.convertValue(entry.typeName, result.metaData.columnTypes[0]);
            rowData[1] = StatementRequest.convertValue(entry.sqlDataType, result.metaData.columnTypes[1]);
            rowData[2] = StatementRequest.convertValue(entry.precision, result.metaData.columnTypes[2]);
            rowData[3] = StatementRequest.convertValue(entry.literalPrefix, result.metaData.columnTypes[3]);
            rowData[4] = StatementRequest.convertValue(entry.literalSuffix, result.metaData.columnTypes[4]);
            rowData[5] = StatementRequest.convertValue(entry.createParams, result.metaData.columnTypes[5]);
            rowData[6] = StatementRequest.convertValue(entry.nullable, result.metaData.columnTypes[6]);
            rowData[7] = StatementRequest.convertValue(entry.caseSensitive, result.metaData.columnTypes[7]);
            rowData[8] = StatementRequest.convertValue(entry.searchable, result.metaData.columnTypes[8]);
            rowData[9] = StatementRequest.convertValue(entry.unsignedAttribute, result.metaData.columnTypes[9]);
            rowData[10] = StatementRequest.convertValue(entry.fixedPrecScale, result.metaData.columnTypes[10]);
            rowData[11] = StatementRequest.convertValue(entry.autoIncrement, result.metaData.columnTypes[11]);
            rowData[12] = StatementRequest.convertValue(entry.localTypeName, result.metaData.columnTypes[12]);
            rowData[13] = StatementRequest.convertValue(entry.minimumScale, result.metaData.columnTypes[13]);
            rowData[14] = StatementRequest.convertValue(entry.maximumScale, result.metaData.columnTypes[14]);
            rowData[17] = StatementRequest.convertValue(entry.numPrecRadix, result.metaData.columnTypes[17]);

            paramBatch.addRow(rowData);
        }

        return result;
    }

    // Supplies the type catalogue reported by getTypeInfoNative, in the order the rows appear
    // there. Several type names share one JDBC code: VARBINARY and BINARY report BINARY, INTEGER
    // and BIGINT report NUMERIC, and FLOAT and REAL report DOUBLE. CHAR, ARRAY, OBJECT and VARIANT
    // report VARCHAR, and all four timestamp variants report TIMESTAMP. It is protected, so a
    // subclass can replace the list.
    @SuppressWarnings("squid:S3776")
    protected TypeInfoList getTypeInfoHardCoded() {
        TypeInfoList typeInfoList = new TypeInfoList();

        TypeInfoEntry varbinaryEntry = new TypeInfoEntry();
        varbinaryEntry.typeName = "VARBINARY";
        varbinaryEntry.sqlDataType = (short) Types.BINARY;
        varbinaryEntry.precision = 8388608;
        varbinaryEntry.literalPrefix = "X'";
        varbinaryEntry.literalSuffix = "'";
        varbinaryEntry.createParams = "max length";
        varbinaryEntry.nullable = (short) DatabaseMetaData.typeNullable;
        varbinaryEntry.caseSensitive = false;
        varbinaryEntry.searchable = (short) DatabaseMetaData.typeSearchable;
        varbinaryEntry.unsignedAttribute = null;
        varbinaryEntry.fixedPrecScale = false;
        varbinaryEntry.autoIncrement = null;
        varbinaryEntry.localTypeName = "VARBINARY";
        varbinaryEntry.minimumScale = null;
        varbinaryEntry.maximumScale = null;
        varbinaryEntry.numPrecRadix = null;
        typeInfoList.add(varbinaryEntry);

        TypeInfoEntry binaryEntry = new TypeInfoEntry();
        binaryEntry.typeName = "BINARY";
        binaryEntry.sqlDataType = (short) Types.BINARY;
        binaryEntry.precision = 8388608;
        binaryEntry.literalPrefix = "X'";
        binaryEntry.literalSuffix = "'";
        binaryEntry.createParams = "max length";
        binaryEntry.nullable = (short) DatabaseMetaData.typeNullable;
        binaryEntry.caseSensitive = false;
        binaryEntry.searchable = (short) DatabaseMetaData.typeSearchable;
        binaryEntry.unsignedAttribute = null;
        binaryEntry.fixedPrecScale = false;
        binaryEntry.autoIncrement = null;
        binaryEntry.localTypeName = "BINARY";
        binaryEntry.minimumScale = null;
        binaryEntry.maximumScale = null;
        binaryEntry.numPrecRadix = null;
        typeInfoList.add(binaryEntry);

        TypeInfoEntry integerEntry = new TypeInfoEntry();
        integerEntry.typeName = "INTEGER";
        // Integer names use NUMERIC with precision 38 and a scale fixed at 0, consistent with the
        // NUMERIC remapping of wide BIGINT columns elsewhere in this class.
        integerEntry.sqlDataType = (short) Types.NUMERIC;
        integerEntry.precision = 38;
        integerEntry.literalPrefix = null;
        integerEntry.literalSuffix = null;
        integerEntry.createParams = null;
        integerEntry.nullable = (short) DatabaseMetaData.typeNullable;
        integerEntry.caseSensitive = false;
        // Numeric and boolean types are marked typePredBasic, which is searchable except with
        // LIKE. Character, binary, date and time types are marked typeSearchable.
        integerEntry.searchable = (short) DatabaseMetaData.typePredBasic;
        integerEntry.unsignedAttribute = false;
        integerEntry.fixedPrecScale = false;
        integerEntry.autoIncrement = false;
        integerEntry.localTypeName = "INTEGER";
        integerEntry.minimumScale = (short) 0;
        integerEntry.maximumScale = (short) 0;
        integerEntry.numPrecRadix = 10;
        typeInfoList.add(integerEntry);

        TypeInfoEntry bigintEntry = new TypeInfoEntry();
        bigintEntry.typeName = "BIGINT";
        bigintEntry.sqlDataType = (short) Types.NUMERIC;
        bigintEntry.precision = 38;
        bigintEntry.literalPrefix = null;
        bigintEntry.literalSuffix = null;
        bigintEntry.createParams = null;
        bigintEntry.nullable = (short) DatabaseMetaData.typeNullable;
        bigintEntry.caseSensitive = false;
        bigintEntry.searchable = (short) DatabaseMetaData.typePredBasic;
        bigintEntry.unsignedAttribute = false;
        bigintEntry.fixedPrecScale = false;
        bigintEntry.autoIncrement = false;
        bigintEntry.localTypeName = "BIGINT";
        bigintEntry.minimumScale = (short) 0;
        bigintEntry.maximumScale = (short) 0;
        bigintEntry.numPrecRadix = 10;
        typeInfoList.add(bigintEntry);

        TypeInfoEntry numberEntry = new TypeInfoEntry();
        numberEntry.typeName = "NUMBER";
        numberEntry.sqlDataType = (short) Types.DECIMAL;
        numberEntry.precision = 38;
        numberEntry.literalPrefix = null;
        numberEntry.literalSuffix = null;
        // NUMBER and DECIMAL take precision and scale when created, with precision up to 38 and
        // scale from 0 to 37.
        numberEntry.createParams = "precision,scale";
        numberEntry.nullable = (short) DatabaseMetaData.typeNullable;
        numberEntry.caseSensitive = false;
        numberEntry.searchable = (short) DatabaseMetaData.typePredBasic;
        numberEntry.unsignedAttribute = false;
        numberEntry.fixedPrecScale = false;
        numberEntry.autoIncrement = false;
        numberEntry.localTypeName = "NUMBER";
        numberEntry.minimumScale = (short) 0;
        numberEntry.maximumScale = (short) 37;
        numberEntry.numPrecRadix = 10;
        typeInfoList.add(numberEntry);

        TypeInfoEntry decimalEntry = new TypeInfoEntry();
        decimalEntry.typeName = "DECIMAL";
        decimalEntry.sqlDataType = (short) Types.DECIMAL;
        decimalEntry.precision = 38;
        decimalEntry.literalPrefix = null;
        decimalEntry.literalSuffix = null;
        decimalEntry.createParams = "precision,scale";
        decimalEntry.nullable = (short) DatabaseMetaData.typeNullable;
        decimalEntry.caseSensitive = false;
        decimalEntry.searchable = (short) DatabaseMetaData.typePredBasic;
        decimalEntry.unsignedAttribute = false;
        decimalEntry.fixedPrecScale = false;
        decimalEntry.autoIncrement = false;
        decimalEntry.localTypeName = "DECIMAL";
        decimalEntry.minimumScale = (short) 0;
        decimalEntry.maximumScale = (short) 37;
        decimalEntry.numPrecRadix = 10;
        typeInfoList.add(decimalEntry);

        TypeInfoEntry doubleEntry = new TypeInfoEntry();
        doubleEntry.typeName = "DOUBLE";
        doubleEntry.sqlDataType = (short) Types.DOUBLE;
        // The floating types report precision 15 in decimal digits, matching their radix of 10.
        doubleEntry.precision = 15;
        doubleEntry.literalPrefix = null;
        doubleEntry.literalSuffix = null;
        doubleEntry.createParams = null;
        doubleEntry.nullable = (short) DatabaseMetaData.typeNullable;
        doubleEntry.caseSensitive = false;
        doubleEntry.searchable = (short) DatabaseMetaData.typePredBasic;
        doubleEntry.unsignedAttribute = false;
        doubleEntry.fixedPrecScale = false;
        doubleEntry.autoIncrement = false;
        doubleEntry.localTypeName = "DOUBLE";
        doubleEntry.minimumScale = null;
        doubleEntry.maximumScale = null;
        doubleEntry.numPrecRadix = 10;
        typeInfoList.add(doubleEntry);

        TypeInfoEntry floatEntry = new TypeInfoEntry();
        floatEntry.typeName = "FLOAT";
        floatEntry.sqlDataType = (short) Types.DOUBLE;
        floatEntry.precision = 15;
        floatEntry.literalPrefix = null;
        floatEntry.literalSuffix = null;
        floatEntry.createParams = null;
        floatEntry.nullable = (short) DatabaseMetaData.typeNullable;
        floatEntry.caseSensitive = false;
        floatEntry.searchable = (short) DatabaseMetaData.typePredBasic;
        floatEntry.unsignedAttribute = false;
        floatEntry.fixedPrecScale = false;
        floatEntry.autoIncrement = false;
        floatEntry.localTypeName = "FLOAT";
        floatEntry.minimumScale = null;
        floatEntry.maximumScale = null;
        floatEntry.numPrecRadix = 10;
        typeInfoList.add(floatEntry);

        TypeInfoEntry realEntry = new TypeInfoEntry();
        realEntry.typeName = "REAL";
        realEntry.sqlDataType = (short) Types.DOUBLE;
        realEntry.precision = 15;
        realEntry.literalPrefix = null;
        realEntry.literalSuffix = null;
        realEntry.createParams = null;
        realEntry.nullable = (short) DatabaseMetaData.typeNullable;
        realEntry.caseSensitive = false;
        realEntry.searchable = (short) DatabaseMetaData.typePredBasic;
        realEntry.unsignedAttribute = false;
        realEntry.fixedPrecScale = false;
        realEntry.autoIncrement = false;
        realEntry.localTypeName = "REAL";
        realEntry.minimumScale = null;
        realEntry.maximumScale = null;
        realEntry.numPrecRadix = 10;
        typeInfoList.add(realEntry);

        TypeInfoEntry varcharEntry = new TypeInfoEntry();
        varcharEntry.typeName = "VARCHAR";
        varcharEntry.sqlDataType = (short) Types.VARCHAR;
        varcharEntry.precision = 16777216;
        varcharEntry.literalPrefix = "'";
        varcharEntry.literalSuffix = "'";
        varcharEntry.createParams = "max length";
        varcharEntry.nullable = (short) DatabaseMetaData.typeNullable;
        // The character and semi-structured types are the only entries marked case-sensitive.
        varcharEntry.caseSensitive = true;
        varcharEntry.searchable = (short) DatabaseMetaData.typeSearchable;
        varcharEntry.unsignedAttribute = null;
        varcharEntry.fixedPrecScale = false;
        varcharEntry.autoIncrement = null;
        varcharEntry.localTypeName = "VARCHAR";
        varcharEntry.minimumScale = null;
        varcharEntry.maximumScale = null;
        varcharEntry.numPrecRadix = null;
        typeInfoList.add(varcharEntry);

        TypeInfoEntry charEntry = new TypeInfoEntry();
        charEntry.typeName = "CHAR";
        charEntry.sqlDataType = (short) Types.VARCHAR;
        charEntry.precision = 16777216;
        charEntry.literalPrefix = "'";
        charEntry.literalSuffix = "'";
        charEntry.createParams = "max length";
        charEntry.nullable = (short) DatabaseMetaData.typeNullable;
        charEntry.caseSensitive = true;
        charEntry.searchable = (short) DatabaseMetaData.typeSearchable;
        charEntry.unsignedAttribute = null;
        charEntry.fixedPrecScale = false;
        charEntry.autoIncrement = null;
        charEntry.localTypeName = "CHAR";
        charEntry.minimumScale = null;
        charEntry.maximumScale = null;
        charEntry.numPrecRadix = null;
        typeInfoList.add(charEntry);

        TypeInfoEntry arrayEntry = new TypeInfoEntry();
        arrayEntry.typeName = "ARRAY";
        arrayEntry.sqlDataType = (short) Types.VARCHAR;
        arrayEntry.precision = 16777216;
        arrayEntry.literalPrefix = "'";
        arrayEntry.literalSuffix = "'";
        arrayEntry.createParams = null;
        arrayEntry.nullable = (short) DatabaseMetaData.typeNullable;
        arrayEntry.caseSensitive = true;
        arrayEntry.searchable = (short) DatabaseMetaData.typeSearchable;
        arrayEntry.unsignedAttribute = null;
        arrayEntry.fixedPrecScale = false;
        arrayEntry.autoIncrement = null;
        arrayEntry.localTypeName = "ARRAY";
        arrayEntry.minimumScale = null;
        arrayEntry.maximumScale = null;
        arrayEntry.numPrecRadix = null;
        typeInfoList.add(arrayEntry);

        TypeInfoEntry objectEntry = new TypeInfoEntry();
        objectEntry.typeName = "OBJECT";
        objectEntry.sqlDataType = (short) Types.VARCHAR;
        objectEntry.precision = 16777216;
        objectEntry.literalPrefix = "'";
        objectEntry.literalSuffix = "'";
        objectEntry.createParams = null;
        objectEntry.nullable = (short) DatabaseMetaData.typeNullable;
        objectEntry.caseSensitive = true;
        objectEntry.searchable = (short) DatabaseMetaData.typeSearchable;
        objectEntry.unsignedAttribute = null;
        objectEntry.fixedPrecScale = false;
        objectEntry.autoIncrement = null;
        objectEntry.localTypeName = "OBJECT";
        objectEntry.minimumScale = null;
        objectEntry.maximumScale = null;
        objectEntry.numPrecRadix = null;
        typeInfoList.add(objectEntry);

        TypeInfoEntry variantEntry = new TypeInfoEntry();
        variantEntry.typeName = "VARIANT";
        variantEntry.sqlDataType = (short) Types.VARCHAR;
        variantEntry.precision = 16777216;
        variantEntry.literalPrefix = "'";
        variantEntry.literalSuffix = "'";
        variantEntry.createParams = null;
        variantEntry.nullable = (short) DatabaseMetaData.typeNullable;
        variantEntry.caseSensitive = true;
        variantEntry.searchable = (short) DatabaseMetaData.typeSearchable;
        variantEntry.unsignedAttribute = null;
        variantEntry.fixedPrecScale = false;
        variantEntry.autoIncrement = null;
        variantEntry.localTypeName = "VARIANT";
        variantEntry.minimumScale = null;
        variantEntry.maximumScale = null;
        variantEntry.numPrecRadix = null;
        typeInfoList.add(variantEntry);

        TypeInfoEntry booleanEntry = new TypeInfoEntry();
        booleanEntry.typeName = "BOOLEAN";
        booleanEntry.sqlDataType = (short) Types.BOOLEAN;
        booleanEntry.precision = 1;
        booleanEntry.literalPrefix = null;
        booleanEntry.literalSuffix = null;
        booleanEntry.createParams = null;
        booleanEntry.nullable = (short) DatabaseMetaData.typeNullable;
        booleanEntry.caseSensitive = false;
        booleanEntry.searchable = (short) DatabaseMetaData.typePredBasic;
        booleanEntry.unsignedAttribute = null;
        booleanEntry.fixedPrecScale = false;
        booleanEntry.autoIncrement = null;
        booleanEntry.localTypeName = "BOOLEAN";
        booleanEntry.minimumScale = null;
        booleanEntry.maximumScale = null;
        booleanEntry.numPrecRadix = null;
        typeInfoList.add(booleanEntry);

        TypeInfoEntry dateEntry = new TypeInfoEntry();
        dateEntry.typeName = "DATE";
        dateEntry.sqlDataType = (short) Types.DATE;
        dateEntry.precision = 10;
        dateEntry.literalPrefix = "'";
        dateEntry.literalSuffix = "'";
        dateEntry.createParams = null;
        dateEntry.nullable = (short) DatabaseMetaData.typeNullable;
        dateEntry.caseSensitive = false;
        dateEntry.searchable = (short) DatabaseMetaData.typeSearchable;
        dateEntry.unsignedAttribute = null;
        dateEntry.fixedPrecScale = false;
        dateEntry.autoIncrement = null;
        dateEntry.localTypeName = "DATE";
        dateEntry.minimumScale = null;
        dateEntry.maximumScale = null;
        dateEntry.numPrecRadix = null;
        typeInfoList.add(dateEntry);

        TypeInfoEntry timeEntry = new TypeInfoEntry();
        timeEntry.typeName = "TIME";
        timeEntry.sqlDataType = (short) Types.TIME;
        timeEntry.precision = 18;
        timeEntry.literalPrefix = "'";
        timeEntry.literalSuffix = "'";
        timeEntry.createParams = null;
        timeEntry.nullable = (short) DatabaseMetaData.typeNullable;
        timeEntry.caseSensitive = false;
        timeEntry.searchable = (short) DatabaseMetaData.typeSearchable;
        timeEntry.unsignedAttribute = null;
        timeEntry.fixedPrecScale = false;
        timeEntry.autoIncrement = null;
        timeEntry.localTypeName = "TIME";
        timeEntry.minimumScale = (short) 0;
        timeEntry.maximumScale = (short) 9;
        timeEntry.numPrecRadix = null;
        typeInfoList.add(timeEntry);

        TypeInfoEntry timestampEntry = new TypeInfoEntry();
        timestampEntry.typeName = "TIMESTAMP";
        timestampEntry.sqlDataType = (short) Types.TIMESTAMP;
        // Timestamp precision 35 equals the width that getResultForGetColumns computes for scale
        // 9: 9 + 16 + (9 + 1).
        timestampEntry.precision = 35;
        timestampEntry.literalPrefix = "'";
        timestampEntry.literalSuffix = "'";
        timestampEntry.createParams = null;
        timestampEntry.nullable = (short) DatabaseMetaData.typeNullable;
        timestampEntry.caseSensitive = false;
        timestampEntry.searchable = (short) DatabaseMetaData.typeSearchable;
        timestampEntry.unsignedAttribute = null;
        timestampEntry.fixedPrecScale = false;
        timestampEntry.autoIncrement = null;
        timestampEntry.localTypeName = "TIMESTAMP";
        timestampEntry.minimumScale = (short) 0;
        timestampEntry.maximumScale = (short) 9;
        timestampEntry.numPrecRadix = null;
        typeInfoList.add(timestampEntry);

        TypeInfoEntry timestampLTZEntry = new TypeInfoEntry();
        timestampLTZEntry.typeName = "TIMESTAMPLTZ";
        timestampLTZEntry.sqlDataType = (short) Types.TIMESTAMP;
        timestampLTZEntry.precision = 35;
        timestampLTZEntry.literalPrefix = "'";
        timestampLTZEntry.literalSuffix = "'";
        timestampLTZEntry.createParams = null;
        timestampLTZEntry.nullable = (short) DatabaseMetaData.typeNullable;
        timestampLTZEntry.caseSensitive = false;
        timestampLTZEntry.searchable = (short) DatabaseMetaData.typeSearchable;
        timestampLTZEntry.unsignedAttribute = null;
        timestampLTZEntry.fixedPrecScale = false;
        timestampLTZEntry.autoIncrement = null;
        timestampLTZEntry.localTypeName = "TIMESTAMPLTZ";
        timestampLTZEntry.minimumScale = (short) 0;
        timestampLTZEntry.maximumScale = (short) 9;
        timestampLTZEntry.numPrecRadix = null;
        typeInfoList.add(timestampLTZEntry);

        TypeInfoEntry timestampNTZEntry = new TypeInfoEntry();
        timestampNTZEntry.typeName = "TIMESTAMPNTZ";
        timestampNTZEntry.sqlDataType = (short) Types.TIMESTAMP;
        timestampNTZEntry.precision = 35;
        timestampNTZEntry.literalPrefix = "'";
        timestampNTZEntry.literalSuffix = "'";
        timestampNTZEntry.createParams = null;
        timestampNTZEntry.nullable = (short) DatabaseMetaData.typeNullable;
        timestampNTZEntry.caseSensitive = false;
        timestampNTZEntry.searchable = (short) DatabaseMetaData.typeSearchable;
        timestampNTZEntry.unsignedAttribute = null;
        timestampNTZEntry.fixedPrecScale = false;
        timestampNTZEntry.autoIncrement = null;
        timestampNTZEntry.localTypeName = "TIMESTAMPNTZ";
        timestampNTZEntry.minimumScale = (short) 0;
        timestampNTZEntry.maximumScale = (short) 9;
        timestampNTZEntry.numPrecRadix = null;
        typeInfoList.add(timestampNTZEntry);

        TypeInfoEntry timestampTZEntry = new TypeInfoEntry();
        timestampTZEntry.typeName = "TIMESTAMPTZ";
        timestampTZEntry.sqlDataType = (short) Types.TIMESTAMP;
        timestampTZEntry.precision = 35;
        timestampTZEntry.literalPrefix = "'";
        timestampTZEntry.literalSuffix = "'";
        timestampTZEntry.createParams = null;
        timestampTZEntry.nullable = (short) DatabaseMetaData.typeNullable;
        timestampTZEntry.caseSensitive = false;
        timestampTZEntry.searchable = (short) DatabaseMetaData.typeSearchable;
        timestampTZEntry.unsignedAttribute = null;
        timestampTZEntry.fixedPrecScale = false;
        timestampTZEntry.autoIncrement = null;
        timestampTZEntry.localTypeName = "TIMESTAMPTZ";
        timestampTZEntry.minimumScale = (short) 0;
        timestampTZEntry.maximumScale = (short) 9;
        timestampTZEntry.numPrecRadix = null;
        typeInfoList.add(timestampTZEntry);

        return typeInfoList;
    }

    @Override
    public QueryResult getTablesNative(String catalog, String schemaPattern, String tableNamePattern,
                                           String[] types) throws SQLException {

        // Upper-cases each requested table type before delegating, so "table" and "view" become
        // "TABLE" and "VIEW". The caller's array is changed in place, and a null array is passed
        // on as null.
        if (types != null) {
            for (int i = 0; i < types.length; i++) {
                types[i] = types[i].toUpperCase();
            }
        }

        return super.getTablesNative(catalog, schemaPattern, tableNamePattern, types);
    }

    @Override
    public QueryResult getColumnsNative(String catalog, String schemaPattern, String tableNamePattern,
                                            String columnNamePattern) throws SQLException {
        // Reads column metadata from the Snowflake driver on this session's connection, then
        // rebuilds the rows through getResultForGetColumns.
        return getResultForGetColumns(connection.getMetaData().getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
    }

    // Copies a driver getColumns result into an in-memory batch, converting each value to the
    // adapter column types from getResultMetaDataForDbmd and adjusting some columns on the way.
    // Cases are chosen by column name but read neighbours at fixed offsets. In the JDBC getColumns
    // layout, ii-2 from COLUMN_SIZE is DATA_TYPE, and from DECIMAL_DIGITS ii-3 is TYPE_NAME and
    // ii-2 is COLUMN_SIZE. Indexes 4 and 6 are DATA_TYPE and COLUMN_SIZE.
    private QueryResult getResultForGetColumns(java.sql.ResultSet jdbcRS) throws java.sql.SQLException {
        ParameterBatch paramBatch;
        QueryResult phxResultSet;
        paramBatch = new ArrayRowCollector();
        phxResultSet = QueryResult.fromBatch(paramBatch);
        try {
        java.sql.ResultSetMetaData jdbcRSMD = jdbcRS.getMetaData();
        phxResultSet.metaData = getResultMetaDataForDbmd(jdbcRSMD, 2);
        int jdbcRSColumnCount = jdbcRSMD.getColumnCount();
        int phxRSColumnCount = phxResultSet.metaData.getColumnCount();
        // Values are read up to the adapter's column count, so any extra columns in the driver
        // result are ignored.
        if (jdbcRSColumnCount != phxRSColumnCount) {
            jdbcRSColumnCount = phxRSColumnCount;
        }

        while (jdbcRS.next()) {
            Object[] rowData = new Object[phxRSColumnCount];
            for (int ii = 0; ii < jdbcRSColumnCount; ii++) {
                com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType driverColumnType = phxResultSet.metaData.columnTypes[ii];
                rowData[ii] = StatementRequest.convertValue(jdbcRS.getObject(ii + 1), driverColumnType);

                switch (phxResultSet.metaData.columnNames[ii]) {
                    case "COLUMN_SIZE":
                        // Columns are processed left to right, so DATA_TYPE has already been
                        // converted when this check reads it. Example with mapping 1: a BIGINT
                        // column reported with size 38 becomes NUMERIC, while one with size 19
                        // stays BIGINT.
                        if (((int) rowData[ii - 2] == Types.BIGINT) &&
                            ((int) rowData[ii] > 19) &&
                            (integerFieldMapping == 1)) {
                            // With integer field mapping mode 1, change big ints wider than
                            // 19 digits from Types.BIGINT to Types.NUMERIC

                            rowData[(ii - 2)] = Types.NUMERIC;
                        }
                        break;
                    case "DECIMAL_DIGITS":
                        // For timestamp type names, COLUMN_SIZE becomes 9 + 16 plus the fractional
                        // width. Scale 0 adds nothing, giving 25; any other scale adds its digits
                        // plus one, so scale 3 gives 29 and scale 9 gives 35. This overwrites the
                        // value already set in the COLUMN_SIZE case.
                        if (rowData[ii - 3].toString().startsWith("TIMESTAMP")) {
                            rowData[ii - 2] =
                                9
                                    + 16
                                    + (((int) rowData[ii] == 0) ? 0 : (((int) rowData[ii]) + 1));
                        }
                        break;
                    case "DATA_TYPE":

                        // Map timestamps with time zone to Types.TIMESTAMP

                        if (((int) rowData[ii]) == Types.TIMESTAMP_WITH_TIMEZONE) {
                            // The change is made in place, so the CHAR_OCTET_LENGTH case later in
                            // the same row sees the remapped code.
                            rowData[ii] = Types.TIMESTAMP;
                        }

                        break;
                    case "CHAR_OCTET_LENGTH":
                        // For binary columns the octet length is copied from COLUMN_SIZE at index
                        // 6; every other type keeps the value from the driver.
                        int columnType = (int) rowData[4];
                        if (columnType == Types.BINARY
                            || columnType == Types.VARBINARY
                            || columnType == Types.LONGVARBINARY) {

                            rowData[ii] = rowData[6];
                        }
                        break;
                    default:
                        //NO CHANGES
                        break;
                }
            }
            // Each row is fully converted into the batch before the next is read, so the driver
            // result set can be closed once the loop ends.
            paramBatch.addRow(rowData);
        }
        } finally {
            // Closed on every path. On success this happens only after every row has been copied
            // into the batch, so the returned result holds its own rows.
            jdbcRS.close();
        }
        return phxResultSet;
    }

    /** Bulk jobs are not offered by this adapter; the base answer (null) failed later with an NPE. */
    @Override
    public com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.DataStreamOperation createBulkJob(
            com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.DataStreamOperation.OperationSettings settings) {
        // Throws on every call, so no bulk job is ever created through this session.
        throw ExceptionFactory.notSupported("bulk load");
    }
}
