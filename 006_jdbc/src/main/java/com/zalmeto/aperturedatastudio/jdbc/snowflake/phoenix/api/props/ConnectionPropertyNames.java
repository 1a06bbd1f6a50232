/*
 * Gathers the option names used as keys in connection options, the value strings that several
 * options accept, and integer ids for authentication method names. For each enumerated option
 * there is also a parallel VALUES array with index constants giving each value's position. Classes
 * that implement this interface, such as AbstractConnectionProperties, see the constants
 * unqualified. The normalizers read and write options by these keys, for example USER_HASH,
 * DEBUG_RECORD and DEBUG_PLAYBACK. For every enumerated option the index constants must equal the
 * positions in its array; reordering an array without updating them makes each index name a
 * different value.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props;

/**
 * connection options names
 */
public interface ConnectionPropertyNames {
    /** internal properties **/
    static final String DEBUG_RECORD_PASSWORD = "_DebugRecordPassword";
    /**
     * Starts with an underscore, like DEBUG_RECORD_PASSWORD, which sets these two apart from the
     * other names. UserHashNormalizer sets it from ConnectionOptions.getUserHash, or deletes it
     * when that hash is empty. Interface fields are always public, static and final, even when
     * written without public.
     */
    static final String USER_HASH = "_userhash";

    //property names
    public final static String ACCESS_KEY = "AccessKey";
    public final static String ACCESS_TOKEN = "AccessToken";
    public final static String ACCOUNTING_INFO = "AccountingInfo";
    public final static String ADDITIONAL_CLAIMS = "AdditionalClaims";
    public final static String ALLOW_PORT_CHANGE = "AllowPortChange";
    /**
     * Name casing is not uniform. This name, PORT_NUMBER and SERVER_NAME are all lowercase, and
     * others such as AUTHENTICATION_METHOD and ENCRYPTION_METHOD start lowercase. Nothing here
     * folds case, so whether "AlternateServers" would match depends on the code that looks names
     * up; copy the strings exactly.
     */
    public final static String ALTERNATE_SERVERS = "alternateservers";
    public final static String APPLICATION_NAME = "ApplicationName";
    public final static String APPLICATION_USING_THREADS = "ApplicationUsingThreads";
    public final static String APPLY_CLIENT_TIME_ZONE = "ApplyClientTimeZone";
    /**
     * The names that follow, up to USER_ID_PASSWORD, are authentication method names. Each has an
     * id among the AUTH_METHOD_ constants further down; for example KEY_PAIR "KeyPair" pairs with
     * AUTH_METHOD_KEY_PAIR, 21.
     */
    public final static String AUTHENTICATION_METHOD = "authenticationMethod";
    //authentication METHOD properties
    public final static String ACTIVE_DIRECTORY_PASSWORD = "ActiveDirectoryPassword";
    /**
     * "Auto" is also the string of OAUTH_PROMPT_AUTO and SQL_ENGINE_AUTO, so a value string alone
     * does not show which option it belongs to.
     */
    public final static String AUTH_AUTO = "Auto";
    public final static String AUTH_AWS = "AWS";
    /**
     * "Basic" is also CLIENT_CREDENTIALS_BASIC. Here it maps to id 0, while as a client
     * credentials mode it sits at index 1.
     */
    public final static String AUTH_BASIC = "Basic";
    public final static String BEARER_TOKEN = "BearerToken";
    public final static String BROWSER_BASED_SSO = "BrowserBasedSSO";
    public final static String CLEAR_TEXT = "ClearText";
    public final static String CLIENT_AUTHENTICATION = "ClientAuthentication";
    public final static String AUTH_CUSTOM = "Custom";
    public final static String DELEGATION_TOKEN = "DelegationToken";
    public final static String AUTH_DIGEST = "Digest";
    public final static String ENCRYPTED_PASSWORD_AES = "EncryptedPasswordAES";
    public final static String ENCRYPTED_UID_PASSWORD_AES = "EncryptedUIDPasswordAES";
    public final static String ENCRYPTED_USER_ID_PASSWORD = "EncryptedUserIDPassword";
    public final static String ENCRYPT_PASSWORD = "EncryptPassword";
    public final static String ENTRA_ID_ACCESS_TOKEN = "EntraIDAccessToken";
    public final static String ENTRA_ID_PASSWORD = "EntraIDPassword";
    public final static String ENTRA_ID_SERVICE_PRINCIPAL = "EntraIDServicePrincipal";
    public final static String HTTP_HEADER = "HTTPHeader";
    public final static String JWT = "JWT";
    public final static String KERBEROS = "Kerberos";
    public final static String KERBEROS_NTLM = "KerberosNTLM";
    public final static String KEY_PAIR = "KeyPair";
    public final static String KRONOS = "Kronos";
    public final static String LDAP = "LDAP";
    /**
     * "None" doubles as OAUTH_PROMPT_NONE and WS_COMPRESS_DATA_NONE; its id here is 15.
     */
    public final static String AUTH_NONE = "None";
    public final static String NTLM = "NTLM";
    public final static String NTLM2_JAVA = "NTLM2Java";
    public final static String NTLM_JAVA = "NTLMJava";
    public final static String OAUTH = "OAuth";
    public final static String OAUTH1 = "OAuth1";
    public final static String OAUTH2 = "OAuth2";
    /**
     * The OAuth2- names below use hyphens, and OAUTH2_0 contains a dot. Both characters are part
     * of the value, so "OAuth2AccessToken" would be a different string.
     */
    public final static String OAUTH2_ACCESS_TOKEN = "OAuth2-AccessToken";
    public final static String OAUTH2_AUTHORIZATION_CODE = "OAuth2-AuthorizationCode";
    public final static String OAUTH2_CLIENT_CREDENTIALS = "OAuth2-ClientCredentials";
    public final static String OAUTH2_JWT_BEARER = "OAuth2-JWTBearer";
    public final static String OAUTH2_PASSWORD = "OAuth2-Password";
    public final static String OAUTH2_PKCE = "OAuth2-PKCE";
    public final static String OAUTH2_REFRESH_TOKEN = "OAuth2-RefreshToken";
    /**
     * "OAuth2.0" differs as a string from OAUTH2 "OAuth2" and OAUTH "OAuth", yet all three share
     * id 24.
     */
    public final static String OAUTH2_0 = "OAuth2.0";
    public final static String OAUTH2_EMBEDDED = "OAuth2Embedded";
    public final static String ORACLE_WALLET_CREDENTIALS = "OracleWalletCredentials";
    public final static String OSCKA = "OSCKA";
    public final static String PLAIN = "Plain";
    public final static String SERVICE_ACCOUNT = "ServiceAccount";
    public final static String SQL_SERVER_MANAGED_IDENTITY = "SQLServerManagedIdentity";
    public final static String SQL_SERVER_SERVICE_PRINCIPAL = "SQLServerServicePrincipal";
    /**
     * ENCRYPTION_SSL holds the same "SSL" string, as an encryption method value at index 1.
     */
    public final static String SSL = "SSL";
    public final static String SSL_UID_PASSWORD = "SSLUIDPassword";
    public final static String TOKEN = "Token";
    public final static String TYPE2 = "Type2";
    public final static String TYPE4 = "Type4";
    public final static String UNIX_NTLM = "UnixNTLM";
    public final static String UNIX_NTLMV2 = "UnixNTLMv2";
    public final static String URL_PARAMETER = "URLParameter";
    public final static String USER_ID_PASSWORD = "UserIDPassword";
    //authentication method ids, in the order of the names above
    public final static int AUTH_METHOD_ACTIVE_DIRECTORY_PASSWORD = 13;
    public final static int AUTH_METHOD_AUTO = 20;
    public final static int AUTH_METHOD_AWS = 43;
    /**
     * Worked case: Basic, ClearText and UserIDPassword all give 0, so any comparison on the id
     * treats the three alike.
     */
    public final static int AUTH_METHOD_BASIC = 0;
    public final static int AUTH_METHOD_BEARER_TOKEN = 34;
    public final static int AUTH_METHOD_BROWSER_BASED_SSO = 45;
    public final static int AUTH_METHOD_CLEAR_TEXT = 0;
    public final static int AUTH_METHOD_CLIENT_AUTHENTICATION = 3;
    public final static int AUTH_METHOD_CUSTOM = 29;
    public final static int AUTH_METHOD_DELEGATION_TOKEN = 19;
    public final static int AUTH_METHOD_DIGEST = 30;
    public final static int AUTH_METHOD_ENCRYPTED_PASSWORD_AES = 7;
    public final static int AUTH_METHOD_ENCRYPTED_UID_PASSWORD_AES = 8;
    public final static int AUTH_METHOD_ENCRYPTED_USER_ID_PASSWORD = 2;
    public final static int AUTH_METHOD_ENCRYPT_PASSWORD = 1;
    public final static int AUTH_METHOD_ENTRA_ID_ACCESS_TOKEN = 38;
    /**
     * Same id 13 as AUTH_METHOD_ACTIVE_DIRECTORY_PASSWORD, so comparing ids does not tell
     * EntraIDPassword from ActiveDirectoryPassword.
     */
    public final static int AUTH_METHOD_ENTRA_ID_PASSWORD = 13;
    public final static int AUTH_METHOD_ENTRA_ID_SERVICE_PRINCIPAL = 36;
    public final static int AUTH_METHOD_HTTP_HEADER = 25;
    public final static int AUTH_METHOD_JWT = 39;
    public final static int AUTH_METHOD_KERBEROS = 4;
    /**
     * Shares 4 with AUTH_METHOD_KERBEROS.
     */
    public final static int AUTH_METHOD_KERBEROS_NTLM = 4;
    public final static int AUTH_METHOD_KEY_PAIR = 21;
    public final static int AUTH_METHOD_KRONOS = 33;
    public final static int AUTH_METHOD_LDAP = 17;
    public final static int AUTH_METHOD_NONE = 15;
    public final static int AUTH_METHOD_NTLM = 6;
    public final static int AUTH_METHOD_NTLM2_JAVA = 41;
    public final static int AUTH_METHOD_NTLM_JAVA = 40;
    public final static int AUTH_METHOD_OAUTH = 24;
    public final static int AUTH_METHOD_OAUTH1 = 46;
    /**
     * 24 again, matching AUTH_METHOD_OAUTH and AUTH_METHOD_OAUTH2_0.
     */
    public final static int AUTH_METHOD_OAUTH2 = 24;
    /**
     * The seven OAuth2- ids form the block 50 to 56, but not in the order of their names:
     * AccessToken 50, AuthorizationCode 51, Password 52, ClientCredentials 53, RefreshToken 54,
     * JWTBearer 55, PKCE 56.
     */
    public final static int AUTH_METHOD_OAUTH2_ACCESS_TOKEN = 50;
    public final static int AUTH_METHOD_OAUTH2_AUTHORIZATION_CODE = 51;
    public final static int AUTH_METHOD_OAUTH2_CLIENT_CREDENTIALS = 53;
    public final static int AUTH_METHOD_OAUTH2_JWT_BEARER = 55;
    public final static int AUTH_METHOD_OAUTH2_PASSWORD = 52;
    public final static int AUTH_METHOD_OAUTH2_PKCE = 56;
    public final static int AUTH_METHOD_OAUTH2_REFRESH_TOKEN = 54;
    public final static int AUTH_METHOD_OAUTH2_0 = 24;
    public final static int AUTH_METHOD_OAUTH2_EMBEDDED = 35;
    public final static int AUTH_METHOD_ORACLE_WALLET_CREDENTIALS = 16;
    public final static int AUTH_METHOD_OSCKA = 32;
    /**
     * Shares 17 with AUTH_METHOD_LDAP.
     */
    public final static int AUTH_METHOD_PLAIN = 17;
    public final static int AUTH_METHOD_SERVICE_ACCOUNT = 28;
    public final static int AUTH_METHOD_SQL_SERVER_MANAGED_IDENTITY = 37;
    /**
     * Shares 36 with AUTH_METHOD_ENTRA_ID_SERVICE_PRINCIPAL, while the SQL Server managed identity
     * id just above is 37.
     */
    public final static int AUTH_METHOD_SQL_SERVER_SERVICE_PRINCIPAL = 36;
    public final static int AUTH_METHOD_SSL = 11;
    public final static int AUTH_METHOD_SSL_UID_PASSWORD = 12;
    public final static int AUTH_METHOD_TOKEN = 31;
    public final static int AUTH_METHOD_TYPE2 = 42;
    public final static int AUTH_METHOD_TYPE4 = 44;
    public final static int AUTH_METHOD_UNIX_NTLM = 9;
    public final static int AUTH_METHOD_UNIX_NTLMV2 = 10;
    public final static int AUTH_METHOD_URL_PARAMETER = 14;
    public final static int AUTH_METHOD_USER_ID_PASSWORD = 0;
    /**
     * Option names resume here after the id block. AUTH_HEADER is an option name, distinct from
     * the HTTP_HEADER method name "HTTPHeader".
     */
    public final static String AUTH_HEADER = "AuthHeader";
    public final static String AUTH_PARAM = "AuthParam";
    public final static String AUTH_URI = "AuthURI";
    public final static String BACKUP_ON_REFRESH_MAP = "BackupOnRefreshMap";
    public final static String BATCH_PERFORMANCE_WORKAROUND = "BatchPerformanceWorkaround";
    /**
     * Takes one of the three value strings below. The same strings, in the same order, fill
     * BINARY_TRUNCATION_METHOD_VALUES.
     */
    public final static String BINARY_TRUNCATION_METHOD = "BinaryTruncationMethod";
    /**
     * Comparing a value with BINARY_TRUNCATION_KEEP and reading index 0 of the array give the same
     * string.
     */
    public final static String BINARY_TRUNCATION_KEEP = "Keep";
    public final static String BINARY_TRUNCATION_AS_NULL = "AsNull";
    public final static String BINARY_TRUNCATION_ERROR = "Error";
    /**
     * final fixes only the array reference, not its elements. Every implementer shares this one
     * array, so a write to an element would be seen everywhere; keep this and every other VALUES
     * array read only.
     */
    public final static String BINARY_TRUNCATION_METHOD_VALUES[] = { "Keep",
            "AsNull", "Error" };
    /**
     * Each index equals the position of its value in BINARY_TRUNCATION_METHOD_VALUES: index 1
     * gives "AsNull" and index 2 gives "Error".
     */
    public final static int BINARY_TRUNCATION_KEEP_INDEX = 0;
    public final static int BINARY_TRUNCATION_AS_NULL_INDEX = 1;
    public final static int BINARY_TRUNCATION_ERROR_INDEX = 2;
    public final static String BROKER_IDLE_TIMEOUT = "BrokerIdleTimeout";
    public final static String BROKER_PING_INTERVAL = "BrokerPingInterval";
    public final static String BROKER_PORT_NUMBER = "BrokerPortNumber";
    public final static String BULK_LOAD_BATCH_SIZE = "BulkLoadBatchSize";
    public final static String CATALOG_INCLUDES_SYNONYMS = "CatalogIncludesSynonyms";
    public final static String CATALOG_OPTIONS = "CatalogOptions";
    public final static String CLAIMS_ISSUER = "ClaimsIssuer";
    public final static String CLAIMS_SUBJECT = "ClaimsSubject";
    /**
     * Takes one of the four values below. Index lookups go through CLIENT_CREDENTIALS_MODE_VALUES.
     */
    public final static String CLIENT_CREDENTIALS_MODE = "ClientCredentialsMode";
    public final static String CLIENT_CREDENTIALS_DEFAULT = "Default";
    public final static String CLIENT_CREDENTIALS_BASIC = "Basic";
    public final static String CLIENT_CREDENTIALS_URL = "URL";
    public final static String CLIENT_CREDENTIALS_POST = "Post";
    public final static String CLIENT_CREDENTIALS_MODE_VALUES[] = {
            "Default", "Basic", "URL", "Post" };
    /**
     * Example: CLIENT_CREDENTIALS_MODE_VALUES[CLIENT_CREDENTIALS_POST_INDEX] is
     * CLIENT_CREDENTIALS_MODE_VALUES[3], which is "Post".
     */
    public final static int CLIENT_CREDENTIALS_DEFAULT_INDEX = 0;
    public final static int CLIENT_CREDENTIALS_BASIC_INDEX = 1;
    public final static int CLIENT_CREDENTIALS_URL_INDEX = 2;
    public final static int CLIENT_CREDENTIALS_POST_INDEX = 3;
    public final static String CLIENT_HOST_NAME = "ClientHostName";
    public final static String CLIENT_ID = "ClientID";
    public final static String CLIENT_SECRET = "ClientSecret";
    public final static String CLIENT_TIME_ZONE = "ClientTimeZone";
    public final static String CLIENT_USER = "ClientUser";
    public final static String CLOUD_DISABLE_FEATURES = "CloudDisableFeatures";
    public final static String CLOUD_QUERY_EVALUATION_MODE = "CloudQueryEvaluationMode";
    public final static String CONFIG_OPTIONS = "ConfigOptions";
    public final static String CONFIG_OPTIONS_MISMATCH_IS_ERROR = "ConfigOptionsMismatchIsError";
    /**
     * Starts lowercase, while the next name, CONNECTION_RETRY_DELAY, starts uppercase; keep each
     * spelling as written.
     */
    public final static String CONNECTION_RETRY_COUNT = "connectionRetryCount";
    public final static String CONNECTION_RETRY_DELAY = "ConnectionRetryDelay";
    public final static String CONVERT_NULL = "ConvertNull";
    /**
     * Five values, held in CREATE_MAP_VALUES and indexed 0 to 4 in declaration order.
     */
    public final static String CREATE_MAP = "CreateMap";
    public final static String CREATE_MAP_NO = "No";
    public final static String CREATE_MAP_FORCE_NEW = "ForceNew";
    public final static String CREATE_MAP_NOT_EXIST = "NotExist";
    public final static String CREATE_MAP_SESSION = "Session";
    public final static String CREATE_MAP_ON_CHANGE = "OnChange";
    public final static String CREATE_MAP_VALUES[] = { "No", "ForceNew",
            "NotExist", "Session", "OnChange" };
    /**
     * Example: index 2 selects "NotExist" and index 4 selects "OnChange". A new value belongs at
     * the end of the array with its own index constant, because inserting it earlier would shift
     * every later index.
     */
    public final static int CREATE_MAP_NO_INDEX = 0;
    public final static int CREATE_MAP_FORCE_NEW_INDEX = 1;
    public final static int CREATE_MAP_NOT_EXIST_INDEX = 2;
    public final static int CREATE_MAP_SESSION_INDEX = 3;
    public final static int CREATE_MAP_ON_CHANGE_INDEX = 4;
    public final static String CRYPTO_PROTOCOL_VERSION = "CryptoProtocolVersion";
    public final static String D2C_DATASTORE_ID = "D2CDatastoreID";
    public final static String DATABASE_NAME = "DatabaseName";
    public final static String DATA_SOURCE_NAME = "DataSourceName";
    /**
     * The twenty names from here through PROTOCOL_TRACE_SHOW_TIME share the "DDTDBG." prefix, dot
     * included, which no other name here has.
     */
    public final static String JIT_ALERT_ERROR_CODES = "DDTDBG.JITAlertErrorCodes";
    public final static String JIT_ALERT_EXCEPT_MSGS = "DDTDBG.JITAlertExceptMsgs";
    public final static String JIT_ALERT_SQL_STATES = "DDTDBG.JITAlertSQLStates";
    public final static String JIT_BYTES_PER_LINE = "DDTDBG.JITBytesPerLine";
    public final static String JIT_EBCDIC = "DDTDBG.JITEBCDIC";
    public final static String JIT_ENABLE = "DDTDBG.JITEnable";
    public final static String JIT_LOG_LEVEL = "DDTDBG.JITLogLevel";
    public final static String JIT_MAX_BYTES = "DDTDBG.JITMaxBytes";
    public final static String JIT_MAX_ELEMENTS = "DDTDBG.JITMaxElements";
    public final static String JIT_TRACE_FILE = "DDTDBG.JITTraceFile";
    public final static String PROTOCOL_TRACE_EBCDIC = "DDTDBG.ProtocolTraceEBCDIC";
    public final static String PROTOCOL_TRACE_ENABLE = "DDTDBG.ProtocolTraceEnable";
    public final static String PROTOCOL_TRACE_FILE = "DDTDBG.ProtocolTraceFile";
    public final static String PROTOCOL_TRACE_LOCATION = "DDTDBG.ProtocolTraceLocation";
    public final static String PROTOCOL_TRACE_MAX_BYTES = "DDTDBG.ProtocolTraceMaxBytes";
    public final static String PROTOCOL_TRACE_MAX_LINE = "DDTDBG.ProtocolTraceMaxLine";
    public final static String PROTOCOL_TRACE_PREFIX = "DDTDBG.ProtocolTracePrefix";
    public final static String PROTOCOL_TRACE_SCOPE = "DDTDBG.ProtocolTraceScope";
    public final static String PROTOCOL_TRACE_SCOPE_EXIT = "DDTDBG.ProtocolTraceScopeExit";
    public final static String PROTOCOL_TRACE_SHOW_TIME = "DDTDBG.ProtocolTraceShowTime";
    public final static String DEBUG_PAGE_LATENCY = "DebugPageLatency";
    /**
     * DebugPathNormalizer rewrites DEBUG_PLAYBACK and DEBUG_RECORD to absolute paths or "". Its
     * validate step rejects a playback path that is not a directory, and rejects both being set.
     */
    public final static String DEBUG_PLAYBACK = "DebugPlayback";
    public final static String DEBUG_RECORD = "DebugRecord";
    /**
     * Four values. "Keep" is index 0 in all four arrays that hold it. "Error" is 3 here and in
     * STRING_TRUNCATION_METHOD_VALUES, 2 in BINARY_TRUNCATION_METHOD_VALUES and 1 in
     * STRING_TRUNCATION_WRITES_VALUES, so an index only has meaning against its own array.
     */
    public final static String DECIMAL_ROUNDING_METHOD = "DecimalRoundingMethod";
    public final static String DECIMAL_ROUNDING_KEEP = "Keep";
    public final static String DECIMAL_ROUNDING_ROUND = "Round";
    public final static String DECIMAL_ROUNDING_TRUNCATE = "Truncate";
    public final static String DECIMAL_ROUNDING_ERROR = "Error";
    public final static String DECIMAL_ROUNDING_METHOD_VALUES[] = { "Keep",
            "Round", "Truncate", "Error" };
    /**
     * Example: DECIMAL_ROUNDING_METHOD_VALUES[1] is "Round" and [2] is "Truncate".
     */
    public final static int DECIMAL_ROUNDING_KEEP_INDEX = 0;
    public final static int DECIMAL_ROUNDING_ROUND_INDEX = 1;
    public final static int DECIMAL_ROUNDING_TRUNCATE_INDEX = 2;
    public final static int DECIMAL_ROUNDING_ERROR_INDEX = 3;
    public final static String DEFAULT_QUERY_OPTIONS = "DefaultQueryOptions";
    public final static String DESCRIPTION = "Description";
    public final static String DISABLE_FEATURES = "DisableFeatures";
    public final static String DOMAIN = "Domain";
    public final static String ENABLE_BULK_LOAD = "EnableBulkLoad";
    public final static String ENABLE_CIPHER_SUITES = "EnableCipherSuites";
    public final static String ENABLE_LOGGING = "EnableLogging";
    public final static String ENABLE_LOGIN_PROMPT = "EnableLoginPrompt";
    public final static String ENABLE_SCHEMA_MIGRATION = "EnableSchemaMigration";
    public final static String ENABLE_SCROLLABLE_RESULT_SETS = "EnableScrollableResultSets";
    /**
     * Nine values, indexed 0 to 8 in ENCRYPTION_METHOD_VALUES in the same order as the string
     * constants.
     */
    public final static String ENCRYPTION_METHOD = "encryptionMethod";
    public final static String ENCRYPTION_NONE = "NoEncryption";
    public final static String ENCRYPTION_SSL = "SSL";
    public final static String ENCRYPTION_DB = "DBEncryption";
    public final static String ENCRYPTION_SSL3 = "SSL3";
    public final static String ENCRYPTION_SSL2 = "SSL2";
    public final static String ENCRYPTION_TLS1 = "TLS1";
    public final static String ENCRYPTION_REQUEST_SSL = "RequestSSL";
    public final static String ENCRYPTION_LOGIN_SSL = "LoginSSL";
    public final static String ENCRYPTION_STRICT = "Strict";
    public final static String ENCRYPTION_METHOD_VALUES[] = { "NoEncryption",
            "SSL", "DBEncryption", "SSL3", "SSL2", "TLS1", "RequestSSL",
            "LoginSSL", "Strict" };
    /**
     * Example: ENCRYPTION_METHOD_VALUES[ENCRYPTION_TLS1_INDEX] is ENCRYPTION_METHOD_VALUES[5],
     * which is "TLS1". ENCRYPTION_STRICT_INDEX, 8, is the last of the nine slots.
     */
    public final static int ENCRYPTION_NONE_INDEX = 0;
    public final static int ENCRYPTION_SSL_INDEX = 1;
    public final static int ENCRYPTION_DB_INDEX = 2;
    public final static int ENCRYPTION_SSL3_INDEX = 3;
    public final static int ENCRYPTION_SSL2_INDEX = 4;
    public final static int ENCRYPTION_TLS1_INDEX = 5;
    public final static int ENCRYPTION_REQUEST_SSL_INDEX = 6;
    public final static int ENCRYPTION_LOGIN_SSL_INDEX = 7;
    public final static int ENCRYPTION_STRICT_INDEX = 8;
    public final static String ENFORCE_DECIMAL_DOUBLE_ROUNDING = "EnforceDecimalDoubleRounding";
    public final static String EXTENDED_OPTIONS = "ExtendedOptions";
    /**
     * Four values, from NonAtomic at index 0 to DisableIntegrityCheck at 3.
     */
    public final static String FAILOVER_GRANULARITY = "FailoverGranularity";
    public final static String FAILOVER_NON_ATOMIC = "NonAtomic";
    public final static String FAILOVER_ATOMIC = "Atomic";
    public final static String FAILOVER_ATOMIC_WITH_REPOSITIONING = "AtomicWithRepositioning";
    public final static String FAILOVER_DISABLE_INTEGRITY_CHECK = "DisableIntegrityCheck";
    public final static String FAILOVER_GRANULARITY_VALUES[] = { "NonAtomic",
            "Atomic", "AtomicWithRepositioning", "DisableIntegrityCheck" };
    /**
     * Example: FAILOVER_GRANULARITY_VALUES[FAILOVER_ATOMIC_WITH_REPOSITIONING_INDEX] is
     * FAILOVER_GRANULARITY_VALUES[2], which is "AtomicWithRepositioning".
     */
    public final static int FAILOVER_NON_ATOMIC_INDEX = 0;
    public final static int FAILOVER_ATOMIC_INDEX = 1;
    public final static int FAILOVER_ATOMIC_WITH_REPOSITIONING_INDEX = 2;
    public final static int FAILOVER_DISABLE_INTEGRITY_CHECK_INDEX = 3;
    /**
     * "Select" here is the same string as OAUTH_PROMPT_SELECT, but it sits at index 2 here and at
     * 3 in OAUTH_PROMPT_VALUES.
     */
    public final static String FAILOVER_MODE = "FailoverMode";
    public final static String FAILOVER_MODE_CONNECT = "Connect";
    public final static String FAILOVER_MODE_EXTENDED = "Extended";
    public final static String FAILOVER_MODE_SELECT = "Select";
    public final static String FAILOVER_MODE_VALUES[] = { "Connect",
            "Extended", "Select" };
    /**
     * Example: FAILOVER_MODE_VALUES[0] is "Connect" and [1] is "Extended".
     */
    public final static int FAILOVER_MODE_CONNECT_INDEX = 0;
    public final static int FAILOVER_MODE_EXTENDED_INDEX = 1;
    public final static int FAILOVER_MODE_SELECT_INDEX = 2;
    public final static String FAILOVER_PRECONNECT = "FailoverPreconnect";
    public final static String FETCH_SIZE = "FetchSize";
    public final static String GSS_CREDENTIALS = "GSSCredentials";
    public final static String HEALTH_URI = "HealthURI";
    public final static String HOST_NAME_IN_CERTIFICATE = "hostNameInCertificate";
    public final static String HTTP_CACHE_SHARE = "HTTPCacheShare";
    public final static String HTTP_CACHE_SIZE = "HTTPCacheSize";
    public final static String HTTP_CACHE_STATEMENT = "HTTPCacheStatement";
    public final static String HTTP_CACHE_TIMEOUT = "HTTPCacheTimeout";
    public final static String IANA_APP_CODE_PAGE = "IANAAppCodePage";
    public final static String IMPORT_STATEMENT_POOL = "ImportStatementPool";
    public final static String INITIALIZATION_STRING = "InitializationString";
    public final static String INITIAL_POOL_SIZE = "InitialPoolSize";
    public final static String INJECT_IN_CLAUSE = "InjectInClause";
    public final static String INSENSITIVE_RESULT_SET_BUFFER_SIZE = "InsensitiveResultSetBufferSize";
    public final static String IN_VALUES_LIMIT = "InValuesLimit";
    public final static String IS_TLS_TUNNEL = "IsTLSTunnel";
    public final static String JAVA_DOUBLE_TO_STRING = "JavaDoubleToString";
    public final static String JDBC_BEHAVIOR = "JDBCBehavior";
    public final static String JVM_ARGS = "JVMArgs";
    public final static String JVM_CLASS_PATH = "JVMClassPath";
    public final static String JVM_PATH = "JVMPath";
    public final static String JWT_CERT_ALIAS = "JWTCertAlias";
    public final static String JWT_CERT_PASSWORD = "JWTCertPassword";
    public final static String JWT_CERT_STORE = "JWTCertStore";
    public final static String KEY_PASSWORD = "KeyPassword";
    public final static String KEYSTORE = "Keystore";
    public final static String KEYSTORE_PASSWORD = "KeystorePassword";
    public final static String LOAD_BALANCING = "LoadBalancing";
    public final static String LOAD_LIBRARY_PATH = "LoadLibraryPath";
    public final static String LOG_CONFIG_FILE = "LogConfigFile";
    /**
     * loginConfigName and loginTimeout start lowercase, while the LOGIN_TIMEOUT_INTERRUPT value
     * starts uppercase.
     */
    public final static String LOGIN_CONFIG_NAME = "loginConfigName";
    public final static String LOGIN_TIMEOUT = "loginTimeout";
    public final static String LOGIN_TIMEOUT_INTERRUPT = "LoginTimeoutInterrupt";
    public final static String LOGOFF_URI = "LogoffURI";
    public final static String MAX_CONNECTIONS_PER_SERVER = "MaxConnectionsPerServer";
    public final static String MAX_IDLE_TIME = "MaxIdleTime";
    public final static String MAX_POOLED_STATEMENTS = "MaxPooledStatements";
    public final static String MAX_POOL_SIZE = "MaxPoolSize";
    public final static String MIN_POOL_SIZE = "MinPoolSize";
    public final static String NON_DEFAULT_KEYSTORE_PROVIDER = "NonDefaultKeystoreProvider";
    public final static String OAUTH_CODE = "OAuthCode";
    /**
     * Eight values indexed 0 to 7, with "Omit" first and "Auto" last at 7. "None", "Select" and
     * "Both" also occur as values of other options.
     */
    public final static String OAUTH_PROMPT = "OAuthPrompt";
    public final static String OAUTH_PROMPT_OMIT = "Omit";
    public final static String OAUTH_PROMPT_NONE = "None";
    public final static String OAUTH_PROMPT_CONSENT = "Consent";
    public final static String OAUTH_PROMPT_SELECT = "Select";
    public final static String OAUTH_PROMPT_LOGIN = "Login";
    public final static String OAUTH_PROMPT_BOTH = "Both";
    public final static String OAUTH_PROMPT_FORCE = "Force";
    public final static String OAUTH_PROMPT_AUTO = "Auto";
    public final static String OAUTH_PROMPT_VALUES[] = { "Omit", "None",
            "Consent", "Select", "Login", "Both", "Force", "Auto" };
    /**
     * Example: OAUTH_PROMPT_VALUES[OAUTH_PROMPT_BOTH_INDEX] is OAUTH_PROMPT_VALUES[5], which is
     * "Both", whereas "Both" is index 0 in SCHEMA_VIEW_VALUES.
     */
    public final static int OAUTH_PROMPT_OMIT_INDEX = 0;
    public final static int OAUTH_PROMPT_NONE_INDEX = 1;
    public final static int OAUTH_PROMPT_CONSENT_INDEX = 2;
    public final static int OAUTH_PROMPT_SELECT_INDEX = 3;
    public final static int OAUTH_PROMPT_LOGIN_INDEX = 4;
    public final static int OAUTH_PROMPT_BOTH_INDEX = 5;
    public final static int OAUTH_PROMPT_FORCE_INDEX = 6;
    public final static int OAUTH_PROMPT_AUTO_INDEX = 7;
    public final static String OAUTH_STATE = "OAuthState";
    public final static String PASSWORD = "Password";
    /**
     * All lowercase, like SERVER_NAME's "servername", whereas PROXY_PORT and SERVER_PORT_NUMBER
     * use capitalized words.
     */
    public final static String PORT_NUMBER = "portnumber";
    public final static String PRE_EXECUTE_CORRELATED = "PreExecuteCorrelated";
    public final static String PROGRAM_ID = "ProgramID";
    public final static String PROPERTY_CYCLE = "PropertyCycle";
    public final static String PROXY_HOST = "ProxyHost";
    public final static String PROXY_PASSWORD = "ProxyPassword";
    public final static String PROXY_PORT = "ProxyPort";
    public final static String PROXY_USER = "ProxyUser";
    public final static String PUSH_DOWN_AGGREGATES = "PushDownAggregates";
    public final static String QUERY_EVALUATION_MODE = "QueryEvaluationMode";
    public final static String QUERY_TIMEOUT = "QueryTimeout";
    /**
     * Two values: "Random" at 0 and "SecureRandom" at 1. SECURE_RANDOM_ALGORITHM is a separate
     * option name.
     */
    public final static String RANDOM_GENERATOR = "RandomGenerator";
    public final static String RANDOM_GENERATOR_RANDOM = "Random";
    public final static String RANDOM_GENERATOR_SECURE = "SecureRandom";
    public final static String RANDOM_GENERATOR_VALUES[] = { "Random",
            "SecureRandom" };
    public final static int RANDOM_GENERATOR_RANDOM_INDEX = 0;
    public final static int RANDOM_GENERATOR_SECURE_INDEX = 1;
    public final static String READ_AHEAD = "ReadAhead";
    /**
     * READ_AHEAD and READ_AHEAD_OPTIMIZATION are separate names. The Speculative and Calls values
     * and their array are named after the second one.
     */
    public final static String READ_AHEAD_OPTIMIZATION = "ReadAheadOptimization";
    public final static String READ_AHEAD_SPECULATIVE = "Speculative";
    public final static String READ_AHEAD_CALLS = "Calls";
    public final static String READ_AHEAD_OPTIMIZATION_VALUES[] = {
            "Speculative", "Calls" };
    /**
     * Example: READ_AHEAD_OPTIMIZATION_VALUES[1] is "Calls".
     */
    public final static int READ_AHEAD_SPECULATIVE_INDEX = 0;
    public final static int READ_AHEAD_CALLS_INDEX = 1;
    public final static String READ_ONLY = "ReadOnly";
    public final static String RECORD_REST_ENTITIES = "RecordRESTEntities";
    public final static String RECORD_REST_EVENTS = "RecordRESTEvents";
    public final static String REDIRECT_METHODS = "RedirectMethods";
    public final static String REDIRECT_URI = "RedirectURI";
    public final static String REFRESH_DIRTY_CACHE = "RefreshDirtyCache";
    public final static String REFRESH_SCHEMA = "RefreshSchema";
    public final static String REFRESH_TOKEN = "RefreshToken";
    public final static String REGION = "Region";
    public final static String REGISTER_STATEMENT_POOL_MONITOR_MBEAN = "RegisterStatementPoolMonitorMBean";
    /**
     * The three values listed after it use the prefix REPORT_ERRORS_ rather than the option's own
     * name. IgnoreErrors is index 0 and ReturnWarning is 2.
     */
    public final static String REPORT_CODEPAGE_CONVERSION_ERRORS = "ReportCodepageConversionErrors";
    public final static String REPORT_ERRORS_IGNORE = "IgnoreErrors";
    public final static String REPORT_ERRORS_RETURN_ERROR = "ReturnError";
    public final static String REPORT_ERRORS_RETURN_WARNING = "ReturnWarning";
    public final static String REPORT_ERRORS_VALUES[] = { "IgnoreErrors",
            "ReturnError", "ReturnWarning" };
    /**
     * Example: REPORT_ERRORS_VALUES[REPORT_ERRORS_RETURN_ERROR_INDEX] is REPORT_ERRORS_VALUES[1],
     * which is "ReturnError".
     */
    public final static int REPORT_ERRORS_IGNORE_INDEX = 0;
    public final static int REPORT_ERRORS_RETURN_ERROR_INDEX = 1;
    public final static int REPORT_ERRORS_RETURN_WARNING_INDEX = 2;
    public final static String REQUEST_TOKEN_URI = "RequestTokenURI";
    public final static String RESULT_SET_METADATA_OPTIONS = "ResultSetMetadataOptions";
    public final static String RETRY_EXCEPTIONS = "RetryExceptions";
    public final static String RETURN_TOKENS = "ReturnTokens";
    public final static String ROLE_NAME = "RoleName";
    public final static String SCHEMA_MAP = "SchemaMap";
    /**
     * Three values, with "Both" at index 0 here.
     */
    public final static String SCHEMA_VIEW = "SchemaView";
    public final static String SCHEMA_VIEW_BOTH = "Both";
    public final static String SCHEMA_VIEW_NATIVE = "Native";
    public final static String SCHEMA_VIEW_NORMALIZED = "Normalized";
    public final static String SCHEMA_VIEW_VALUES[] = { "Both", "Native",
            "Normalized" };
    /**
     * Example: SCHEMA_VIEW_VALUES[2] is "Normalized".
     */
    public final static int SCHEMA_VIEW_BOTH_INDEX = 0;
    public final static int SCHEMA_VIEW_NATIVE_INDEX = 1;
    public final static int SCHEMA_VIEW_NORMALIZED_INDEX = 2;
    public final static String SCOPE = "Scope";
    public final static String SECRET_KEY = "SecretKey";
    public final static String SECURE_RANDOM_ALGORITHM = "SecureRandomAlgorithm";
    public final static String SECURITY_TOKEN = "SecurityToken";
    public final static String SERVER_IDLE_TIMEOUT = "ServerIdleTimeout";
    public final static String SERVER_LAUNCH_TIMEOUT = "ServerLaunchTimeout";
    public final static String SERVER_NAME = "servername";
    public final static String SERVER_PATH = "ServerPath";
    public final static String SERVER_PORT_NUMBER = "ServerPortNumber";
    public final static String SERVER_PROXY_HOST = "ServerProxyHost";
    public final static String SERVER_PROXY_PASSWORD = "ServerProxyPassword";
    public final static String SERVER_PROXY_PORT = "ServerProxyPort";
    public final static String SERVER_PROXY_USER = "ServerProxyUser";
    public final static String SERVICE_NAME = "ServiceName";
    public final static String SERVICE_PRINCIPAL_NAME = "servicePrincipalName";
    public final static String SIGNATURE_METHOD = "SignatureMethod";
    public final static String SPY_ATTRIBUTES = "SpyAttributes";
    /**
     * Five values, from "Auto" at index 0 to "DirectSerial" at 4.
     */
    public final static String SQL_ENGINE_MODE = "SQLEngineMode";
    public final static String SQL_ENGINE_AUTO = "Auto";
    public final static String SQL_ENGINE_SERVER = "Server";
    public final static String SQL_ENGINE_DIRECT = "Direct";
    public final static String SQL_ENGINE_BROKER = "Broker";
    public final static String SQL_ENGINE_DIRECT_SERIAL = "DirectSerial";
    public final static String SQL_ENGINE_VALUES[] = { "Auto", "Server",
            "Direct", "Broker", "DirectSerial" };
    /**
     * Example: SQL_ENGINE_VALUES[SQL_ENGINE_BROKER_INDEX] is SQL_ENGINE_VALUES[3], which is
     * "Broker".
     */
    public final static int SQL_ENGINE_AUTO_INDEX = 0;
    public final static int SQL_ENGINE_SERVER_INDEX = 1;
    public final static int SQL_ENGINE_DIRECT_INDEX = 2;
    public final static int SQL_ENGINE_BROKER_INDEX = 3;
    public final static int SQL_ENGINE_DIRECT_SERIAL_INDEX = 4;
    public final static String SQL_SERVICE = "SQLService";
    public final static String STMT_CALL_LIMIT = "StmtCallLimit";
    /**
     * STMT_CALL_LIMIT is a separate name. The three values below, from Unused at 0 to
     * ReturnResults at 2, follow STMT_CALL_LIMIT_BEHAVIOR.
     */
    public final static String STMT_CALL_LIMIT_BEHAVIOR = "StmtCallLimitBehavior";
    public final static String STMT_CALL_LIMIT_UNUSED = "Unused";
    public final static String STMT_CALL_LIMIT_ERROR_ALWAYS = "ErrorAlways";
    public final static String STMT_CALL_LIMIT_RETURN_RESULTS = "ReturnResults";
    public final static String STMT_CALL_LIMIT_BEHAVIOR_VALUES[] = {
            "Unused", "ErrorAlways", "ReturnResults" };
    public final static int STMT_CALL_LIMIT_UNUSED_INDEX = 0;
    public final static int STMT_CALL_LIMIT_ERROR_ALWAYS_INDEX = 1;
    public final static int STMT_CALL_LIMIT_RETURN_RESULTS_INDEX = 2;
    /**
     * Four values. Compared with BINARY_TRUNCATION_METHOD, this adds "Truncate" at index 2, which
     * pushes "Error" to 3.
     */
    public final static String STRING_TRUNCATION_METHOD = "StringTruncationMethod";
    public final static String STRING_TRUNCATION_KEEP = "Keep";
    public final static String STRING_TRUNCATION_AS_NULL = "AsNull";
    public final static String STRING_TRUNCATION_TRUNCATE = "Truncate";
    public final static String STRING_TRUNCATION_ERROR = "Error";
    public final static String STRING_TRUNCATION_METHOD_VALUES[] = { "Keep",
            "AsNull", "Truncate", "Error" };
    /**
     * Example: STRING_TRUNCATION_METHOD_VALUES[1] is "AsNull", the same string as
     * BINARY_TRUNCATION_AS_NULL, which also sits at index 1 there.
     */
    public final static int STRING_TRUNCATION_KEEP_INDEX = 0;
    public final static int STRING_TRUNCATION_AS_NULL_INDEX = 1;
    public final static int STRING_TRUNCATION_TRUNCATE_INDEX = 2;
    public final static int STRING_TRUNCATION_ERROR_INDEX = 3;
    /**
     * Only Keep and Error here, so "Error" is index 1 in STRING_TRUNCATION_WRITES_VALUES. The
     * array name drops the METHOD_FOR part.
     */
    public final static String STRING_TRUNCATION_METHOD_FOR_WRITES = "StringTruncationMethodForWrites";
    public final static String STRING_TRUNCATION_WRITES_KEEP = "Keep";
    public final static String STRING_TRUNCATION_WRITES_ERROR = "Error";
    public final static String STRING_TRUNCATION_WRITES_VALUES[] = { "Keep",
            "Error" };
    public final static int STRING_TRUNCATION_WRITES_KEEP_INDEX = 0;
    public final static int STRING_TRUNCATION_WRITES_ERROR_INDEX = 1;
    public final static String TIMESTAMP_FACTOR = "TimestampFactor";
    public final static String TOKEN_URI = "TokenURI";
    /**
     * Four values, from NoTransactions at 0 to Full at 3.
     */
    public final static String TRANSACTION_MODE = "TransactionMode";
    public final static String TRANSACTION_NO_TRANSACTIONS = "NoTransactions";
    public final static String TRANSACTION_IGNORE = "Ignore";
    public final static String TRANSACTION_BATCH_EMULATED = "BatchEmulated";
    public final static String TRANSACTION_FULL = "Full";
    public final static String TRANSACTION_MODE_VALUES[] = {
            "NoTransactions", "Ignore", "BatchEmulated", "Full" };
    /**
     * Example: TRANSACTION_MODE_VALUES[TRANSACTION_BATCH_EMULATED_INDEX] is
     * TRANSACTION_MODE_VALUES[2], which is "BatchEmulated".
     */
    public final static int TRANSACTION_NO_TRANSACTIONS_INDEX = 0;
    public final static int TRANSACTION_IGNORE_INDEX = 1;
    public final static int TRANSACTION_BATCH_EMULATED_INDEX = 2;
    public final static int TRANSACTION_FULL_INDEX = 3;
    public final static String TRUSTSTORE = "Truststore";
    public final static String TRUSTSTORE_PASSWORD = "TruststorePassword";
    public final static String USER = "User";
    public final static String USER_AGENT = "UserAgent";
    public final static String USE_SYSTEM_PROXY_OPTIONS = "UseSystemProxyOptions";
    public final static String VALIDATE_IS_CLOSED = "ValidateIsClosed";
    public final static String VALIDATE_SERVER_CERTIFICATE = "ValidateServerCertificate";
    public final static String WORKAROUNDS = "Workarounds";
    public final static String WORKAROUNDS2 = "Workarounds2";
    /**
     * Two values: "Compress" at 0 and "None" at 1.
     */
    public final static String WS_COMPRESS_DATA = "WSCompressData";
    public final static String WS_COMPRESS_DATA_COMPRESS = "Compress";
    public final static String WS_COMPRESS_DATA_NONE = "None";
    public final static String WS_COMPRESS_DATA_VALUES[] = { "Compress",
            "None" };
    public final static int WS_COMPRESS_DATA_COMPRESS_INDEX = 0;
    public final static int WS_COMPRESS_DATA_NONE_INDEX = 1;
    public final static String WS_FETCH_SIZE = "WSFetchSize";
    public final static String WS_POOL_SIZE = "WSPoolSize";
    public final static String WS_RETRY_COUNT = "WSRetryCount";
    public final static String WS_TIMEOUT = "WSTimeout";
}
