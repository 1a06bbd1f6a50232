/*
 * Defines the names shared across the driver's property code: connection property keys, the
 * spellings each enumerated property accepts, authentication method names with integer codes, and
 * position indexes into the value arrays. It holds constants only, with no behaviour. Classes that
 * implement it, such as AbstractPhoenixProperties, can use the constants without qualification.
 * Most enumerated settings follow one pattern: a key, one constant per value, an array of the
 * values, then an index constant per array position. Nothing here ties a key to its array except
 * naming and placement. Several value strings occur in more than one group, so a string alone does
 * not identify its setting.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props;

/**
 * Every field is implicitly public, static and final. For the arrays, only the reference is final,
 * so the elements must stay unchanged for the index constants below to remain correct.
 */
public interface ConnectionPropertyKeys {
  String DEBUG_RECORD_PASSWORD_KEY = "_DebugRecordPassword";
  /**
   * UserHashNormalizer writes and removes this key using the literal "_userhash" rather than this
   * constant, so the two spellings must change together.
   */
  String USERHASH_PROPERTY_KEY = "_userhash";
  String ACCESS_KEY_AUTH = "AccessKey";
  String ACCESS_TOKEN_AUTH = "AccessToken";
  String ACCOUNTING_INFO_AUTH = "AccountingInfo";
  String ADDITIONAL_CLAIMS_AUTH = "AdditionalClaims";
  String ALLOW_PORT_CHANGE_KEY = "AllowPortChange";
  /**
   * Keys are spelled exactly as listed, including case. This one, "authenticationMethod",
   * "connectionRetryCount", "encryptionMethod", "portnumber", "servername" and a few others start
   * in lowercase, while most keys are capitalised.
   */
  String ALTERNATE_SERVERS_KEY = "alternateservers";
  String APPLICATION_NAME_KEY = "ApplicationName";
  String APPLICATION_USING_THREADS_KEY = "ApplicationUsingThreads";
  String APPLY_CLIENT_TIME_ZONE_KEY = "ApplyClientTimeZone";
  String AUTHENTICATION_METHOD_KEY = "authenticationMethod";
  String ACTIVE_DIRECTORY_PASSWORD_AUTH = "ActiveDirectoryPassword";
  /**
   * "Auto" is also the value of ENGINE_MODE_AUTO and OAUTH_PROMPT_AUTO.
   */
  String AUTO_AUTH = "Auto";
  String AWS_AUTH = "AWS";
  /**
   * "Basic" is also the value of CLIENT_CREDENTIALS_BASIC.
   */
  String BASIC_AUTH = "Basic";
  String BEARER_TOKEN_AUTH = "BearerToken";
  String BROWSER_BASED_SSO_AUTH = "BrowserBasedSSO";
  String CLEAR_TEXT_AUTH = "ClearText";
  String CLIENT_AUTHENTICATION_AUTH = "ClientAuthentication";
  String CUSTOM_AUTH = "Custom";
  String DELEGATION_TOKEN_AUTH = "DelegationToken";
  String DIGEST_AUTH = "Digest";
  String ENCRYPTED_PASSWORD_AES_AUTH = "EncryptedPasswordAES";
  String ENCRYPTED_UID_PASSWORD_AES_AUTH = "EncryptedUIDPasswordAES";
  String ENCRYPTED_USER_ID_PASSWORD_AUTH = "EncryptedUserIDPassword";
  String ENCRYPT_PASSWORD_AUTH = "EncryptPassword";
  String ENTRA_ID_ACCESS_TOKEN_AUTH = "EntraIDAccessToken";
  String ENTRA_ID_PASSWORD_AUTH = "EntraIDPassword";
  String ENTRA_ID_SERVICE_PRINCIPAL_AUTH = "EntraIDServicePrincipal";
  String HTTP_HEADER_AUTH = "HTTPHeader";
  String JWT_AUTH = "JWT";
  String KERBEROS_AUTH = "Kerberos";
  String KERBEROS_NTLM_AUTH = "KerberosNTLM";
  String KEY_PAIR_AUTH = "KeyPair";
  String KRONOS_AUTH = "Kronos";
  String LDAP_AUTH = "LDAP";
  /**
   * "None" is also the value of OAUTH_PROMPT_NONE and WS_COMPRESS_NONE.
   */
  String NONE_AUTH = "None";
  String NTLM_AUTH = "NTLM";
  String NTLM2_JAVA_AUTH = "NTLM2Java";
  String NTLM_JAVA_AUTH = "NTLMJava";
  String OAUTH_AUTH = "OAuth";
  String OAUTH1_AUTH = "OAuth1";
  String OAUTH2_AUTH = "OAuth2";
  String OAUTH2_ACCESS_TOKEN_AUTH = "OAuth2-AccessToken";
  String OAUTH2_AUTHORIZATION_CODE_AUTH = "OAuth2-AuthorizationCode";
  String OAUTH2_CLIENT_CREDENTIALS_AUTH = "OAuth2-ClientCredentials";
  String OAUTH2_JWT_BEARER_AUTH = "OAuth2-JWTBearer";
  String OAUTH2_PASSWORD_AUTH = "OAuth2-Password";
  String OAUTH2_PKCE_AUTH = "OAuth2-PKCE";
  String OAUTH2_REFRESH_TOKEN_AUTH = "OAuth2-RefreshToken";
  String OAUTH2_0_AUTH = "OAuth2.0";
  String OAUTH2_EMBEDDED_AUTH = "OAuth2Embedded";
  String ORACLE_WALLET_CREDENTIALS_AUTH = "OracleWalletCredentials";
  String OSCKA_AUTH = "OSCKA";
  String PLAIN_AUTH = "Plain";
  String SERVICE_ACCOUNT_AUTH = "ServiceAccount";
  String SQL_SERVER_MANAGED_IDENTITY_AUTH = "SQLServerManagedIdentity";
  String SQL_SERVER_SERVICE_PRINCIPAL_AUTH = "SQLServerServicePrincipal";
  /**
   * "SSL" is also ENCRYPTION_SSL, so the string alone does not tell an encryption setting from an
   * authentication method.
   */
  String SSL_AUTH = "SSL";
  String SSL_UID_PASSWORD_AUTH = "SSLUIDPassword";
  String TOKEN_AUTH = "Token";
  String TYPE2_AUTH = "Type2";
  String TYPE4_AUTH = "Type4";
  String UNIX_NTLM_AUTH = "UnixNTLM";
  String UNIX_NTLMV2_AUTH = "UnixNTLMv2";
  String URL_PARAMETER_AUTH = "URLParameter";
  String USER_ID_PASSWORD_AUTH = "UserIDPassword";
  // Numeric codes of the authentication methods above, in the same order.
  int ACTIVE_DIRECTORY_PASSWORD_AUTH_CODE = 13;
  /**
   * The 56 names map to only 48 distinct codes within 0 to 56. No constant uses 5, 18, 22, 23, 26,
   * 27 or 47 to 49.
   */
  int AUTO_AUTH_CODE = 20;
  int AWS_AUTH_CODE = 43;
  /**
   * Basic, ClearText and UserIDPassword all map to 0, so a code cannot always be turned back into
   * a single method name.
   */
  int BASIC_AUTH_CODE = 0;
  int BEARER_TOKEN_AUTH_CODE = 34;
  int BROWSER_BASED_SSO_AUTH_CODE = 45;
  int CLEAR_TEXT_AUTH_CODE = 0;
  int CLIENT_AUTHENTICATION_AUTH_CODE = 3;
  int CUSTOM_AUTH_CODE = 29;
  int DELEGATION_TOKEN_AUTH_CODE = 19;
  int DIGEST_AUTH_CODE = 30;
  int ENCRYPTED_PASSWORD_AES_AUTH_CODE = 7;
  int ENCRYPTED_UID_PASSWORD_AES_AUTH_CODE = 8;
  int ENCRYPTED_USER_ID_PASSWORD_AUTH_CODE = 2;
  int ENCRYPT_PASSWORD_AUTH_CODE = 1;
  int ENTRA_ID_ACCESS_TOKEN_AUTH_CODE = 38;
  /**
   * Shares 13 with ActiveDirectoryPassword.
   */
  int ENTRA_ID_PASSWORD_AUTH_CODE = 13;
  int ENTRA_ID_SERVICE_PRINCIPAL_AUTH_CODE = 36;
  int HTTP_HEADER_AUTH_CODE = 25;
  int JWT_AUTH_CODE = 39;
  int KERBEROS_AUTH_CODE = 4;
  /**
   * Shares 4 with Kerberos.
   */
  int KERBEROS_NTLM_AUTH_CODE = 4;
  int KEY_PAIR_AUTH_CODE = 21;
  int KRONOS_AUTH_CODE = 33;
  int LDAP_AUTH_CODE = 17;
  int NONE_AUTH_CODE = 15;
  int NTLM_AUTH_CODE = 6;
  int NTLM2_JAVA_AUTH_CODE = 41;
  int NTLM_JAVA_AUTH_CODE = 40;
  int OAUTH_AUTH_CODE = 24;
  int OAUTH1_AUTH_CODE = 46;
  /**
   * OAuth, OAuth2 and OAuth2.0 all map to 24, while each OAuth2- grant variant has its own code.
   */
  int OAUTH2_AUTH_CODE = 24;
  /**
   * The seven OAuth2- variants fill 50 to 56 with no gaps, but not in listing order: AccessToken
   * 50, AuthorizationCode 51, Password 52, ClientCredentials 53, RefreshToken 54, JWTBearer 55,
   * PKCE 56.
   */
  int OAUTH2_ACCESS_TOKEN_AUTH_CODE = 50;
  int OAUTH2_AUTHORIZATION_CODE_AUTH_CODE = 51;
  int OAUTH2_CLIENT_CREDENTIALS_AUTH_CODE = 53;
  int OAUTH2_JWT_BEARER_AUTH_CODE = 55;
  int OAUTH2_PASSWORD_AUTH_CODE = 52;
  int OAUTH2_PKCE_AUTH_CODE = 56;
  int OAUTH2_REFRESH_TOKEN_AUTH_CODE = 54;
  int OAUTH2_0_AUTH_CODE = 24;
  int OAUTH2_EMBEDDED_AUTH_CODE = 35;
  int ORACLE_WALLET_CREDENTIALS_AUTH_CODE = 16;
  int OSCKA_AUTH_CODE = 32;
  /**
   * Shares 17 with LDAP.
   */
  int PLAIN_AUTH_CODE = 17;
  int SERVICE_ACCOUNT_AUTH_CODE = 28;
  int SQL_SERVER_MANAGED_IDENTITY_AUTH_CODE = 37;
  /**
   * Shares 36 with EntraIDServicePrincipal.
   */
  int SQL_SERVER_SERVICE_PRINCIPAL_AUTH_CODE = 36;
  int SSL_AUTH_CODE = 11;
  int SSL_UID_PASSWORD_AUTH_CODE = 12;
  int TOKEN_AUTH_CODE = 31;
  int TYPE2_AUTH_CODE = 42;
  int TYPE4_AUTH_CODE = 44;
  int UNIX_NTLM_AUTH_CODE = 9;
  int UNIX_NTLMV2_AUTH_CODE = 10;
  int URL_PARAMETER_AUTH_CODE = 14;
  /**
   * This third use of 0 is the last entry. Every other code with a second name (4, 13, 17, 24, 36)
   * is listed above.
   */
  int USER_ID_PASSWORD_AUTH_CODE = 0;
  /**
   * Plain property keys resume here, after the authentication names and codes.
   */
  String AUTH_HEADER_KEY = "AuthHeader";
  String AUTH_PARAM_KEY = "AuthParam";
  String AUTH_URI_KEY = "AuthURI";
  String BACKUP_ON_REFRESH_MAP_KEY = "BackupOnRefreshMap";
  String BATCH_PERFORMANCE_WORKAROUND_KEY = "BatchPerformanceWorkaround";
  String BINARY_TRUNCATION_METHOD_KEY = "BinaryTruncationMethod";
  String BINARY_TRUNCATION_KEEP = "Keep";
  String BINARY_TRUNCATION_AS_NULL = "AsNull";
  String BINARY_TRUNCATION_ERROR = "Error";
  /**
   * The array repeats the value strings as literals rather than using the constants above, so
   * changing a value means editing both places. For example,
   * BINARY_TRUNCATION_METHODS[BINARY_TRUNCATION_AS_NULL_INDEX] is element 1, "AsNull".
   */
  String[] BINARY_TRUNCATION_METHODS = {"Keep", "AsNull", "Error"};
  int BINARY_TRUNCATION_KEEP_INDEX = 0;
  int BINARY_TRUNCATION_AS_NULL_INDEX = 1;
  int BINARY_TRUNCATION_ERROR_INDEX = 2;
  String BROKER_IDLE_TIMEOUT_KEY = "BrokerIdleTimeout";
  String BROKER_PING_INTERVAL_KEY = "BrokerPingInterval";
  String BROKER_PORT_NUMBER_KEY = "BrokerPortNumber";
  String BULK_LOAD_BATCH_SIZE_KEY = "BulkLoadBatchSize";
  String CATALOG_INCLUDES_SYNONYMS_KEY = "CatalogIncludesSynonyms";
  String CATALOG_OPTIONS_KEY = "CatalogOptions";
  String CLAIMS_ISSUER_KEY = "ClaimsIssuer";
  String CLAIMS_SUBJECT_KEY = "ClaimsSubject";
  String CLIENT_CREDENTIALS_MODE_KEY = "ClientCredentialsMode";
  String CLIENT_CREDENTIALS_DEFAULT = "Default";
  String CLIENT_CREDENTIALS_BASIC = "Basic";
  String CLIENT_CREDENTIALS_URL = "URL";
  String CLIENT_CREDENTIALS_POST = "Post";
  /**
   * Length is 4, one more than the last index, 3. A new mode must be appended with a new index
   * constant, because inserting it mid-array would shift every later index.
   */
  String[] CLIENT_CREDENTIALS_MODES = {"Default", "Basic", "URL", "Post"};
  int CLIENT_CREDENTIALS_DEFAULT_INDEX = 0;
  int CLIENT_CREDENTIALS_BASIC_INDEX = 1;
  int CLIENT_CREDENTIALS_URL_INDEX = 2;
  int CLIENT_CREDENTIALS_POST_INDEX = 3;
  String CLIENT_HOST_NAME_KEY = "ClientHostName";
  String CLIENT_ID_KEY = "ClientID";
  String CLIENT_SECRET_KEY = "ClientSecret";
  String CLIENT_TIME_ZONE_KEY = "ClientTimeZone";
  String CLIENT_USER_KEY = "ClientUser";
  String CLOUD_DISABLE_FEATURES_KEY = "CloudDisableFeatures";
  String CLOUD_QUERY_EVALUATION_MODE_KEY = "CloudQueryEvaluationMode";
  String CONFIG_OPTIONS_KEY = "ConfigOptions";
  String CONFIG_OPTIONS_MISMATCH_IS_ERROR_KEY = "ConfigOptionsMismatchIsError";
  /**
   * Its neighbour "ConnectionRetryDelay" is capitalised while this key is not.
   */
  String CONNECTION_RETRY_COUNT_KEY = "connectionRetryCount";
  String CONNECTION_RETRY_DELAY_KEY = "ConnectionRetryDelay";
  String CONVERT_NULL_KEY = "ConvertNull";
  String CREATE_MAP_KEY = "CreateMap";
  String CREATE_MAP_NO = "No";
  String CREATE_MAP_FORCE_NEW = "ForceNew";
  String CREATE_MAP_NOT_EXIST = "NotExist";
  String CREATE_MAP_SESSION = "Session";
  String CREATE_MAP_ON_CHANGE = "OnChange";
  /**
   * CREATE_MAP_VALUES[CREATE_MAP_SESSION_INDEX] is element 3, "Session". The five values take
   * indexes 0 to 4.
   */
  String[] CREATE_MAP_VALUES = {"No", "ForceNew", "NotExist", "Session", "OnChange"};
  int CREATE_MAP_NO_INDEX = 0;
  int CREATE_MAP_FORCE_NEW_INDEX = 1;
  int CREATE_MAP_NOT_EXIST_INDEX = 2;
  int CREATE_MAP_SESSION_INDEX = 3;
  int CREATE_MAP_ON_CHANGE_INDEX = 4;
  String CRYPTO_PROTOCOL_VERSION_KEY = "CryptoProtocolVersion";
  String D2C_DATASTORE_ID_KEY = "D2CDatastoreID";
  String DATABASE_NAME_KEY = "DatabaseName";
  String DATA_SOURCE_NAME_KEY = "DataSourceName";
  /**
   * The DDTDBG. keys, for JIT and protocol trace settings, are the only keys here with a dotted
   * prefix, and they are grouped together.
   */
  String JIT_ALERT_ERROR_CODES_KEY = "DDTDBG.JITAlertErrorCodes";
  String JIT_ALERT_EXCEPT_MSGS_KEY = "DDTDBG.JITAlertExceptMsgs";
  String JIT_ALERT_SQL_STATES_KEY = "DDTDBG.JITAlertSQLStates";
  String JIT_BYTES_PER_LINE_KEY = "DDTDBG.JITBytesPerLine";
  String JIT_EBCDIC_KEY = "DDTDBG.JITEBCDIC";
  String JIT_ENABLE_KEY = "DDTDBG.JITEnable";
  String JIT_LOG_LEVEL_KEY = "DDTDBG.JITLogLevel";
  String JIT_MAX_BYTES_KEY = "DDTDBG.JITMaxBytes";
  String JIT_MAX_ELEMENTS_KEY = "DDTDBG.JITMaxElements";
  String JIT_TRACE_FILE_KEY = "DDTDBG.JITTraceFile";
  String PROTOCOL_TRACE_EBCDIC_KEY = "DDTDBG.ProtocolTraceEBCDIC";
  String PROTOCOL_TRACE_ENABLE_KEY = "DDTDBG.ProtocolTraceEnable";
  String PROTOCOL_TRACE_FILE_KEY = "DDTDBG.ProtocolTraceFile";
  String PROTOCOL_TRACE_LOCATION_KEY = "DDTDBG.ProtocolTraceLocation";
  String PROTOCOL_TRACE_MAX_BYTES_KEY = "DDTDBG.ProtocolTraceMaxBytes";
  String PROTOCOL_TRACE_MAX_LINE_KEY = "DDTDBG.ProtocolTraceMaxLine";
  String PROTOCOL_TRACE_PREFIX_KEY = "DDTDBG.ProtocolTracePrefix";
  String PROTOCOL_TRACE_SCOPE_KEY = "DDTDBG.ProtocolTraceScope";
  String PROTOCOL_TRACE_SCOPE_EXIT_KEY = "DDTDBG.ProtocolTraceScopeExit";
  String PROTOCOL_TRACE_SHOW_TIME_KEY = "DDTDBG.ProtocolTraceShowTime";
  /**
   * DebugPathProperties reads and writes this key and "DebugRecord" as literals, which must keep
   * matching these constants.
   */
  String DEBUG_PAGE_LATENCY_KEY = "DebugPageLatency";
  String DEBUG_PLAYBACK_KEY = "DebugPlayback";
  String DEBUG_RECORD_KEY = "DebugRecord";
  String DECIMAL_ROUNDING_METHOD_KEY = "DecimalRoundingMethod";
  /**
   * "Keep" and "Error" occur in several groups at different positions. For example,
   * ROUNDING_ERROR_INDEX is 3, while BINARY_TRUNCATION_ERROR_INDEX is 2, so an index is only
   * meaningful with its own array.
   */
  String ROUNDING_KEEP = "Keep";
  String ROUNDING_ROUND = "Round";
  String ROUNDING_TRUNCATE = "Truncate";
  String ROUNDING_ERROR = "Error";
  String[] ROUNDING_METHODS = {"Keep", "Round", "Truncate", "Error"};
  int ROUNDING_KEEP_INDEX = 0;
  int ROUNDING_ROUND_INDEX = 1;
  int ROUNDING_TRUNCATE_INDEX = 2;
  int ROUNDING_ERROR_INDEX = 3;
  String DEFAULT_QUERY_OPTIONS_KEY = "DefaultQueryOptions";
  String DESCRIPTION_KEY = "Description";
  String DISABLE_FEATURES_KEY = "DisableFeatures";
  String DOMAIN_KEY = "Domain";
  String ENABLE_BULK_LOAD_KEY = "EnableBulkLoad";
  String ENABLE_CIPHER_SUITES_KEY = "EnableCipherSuites";
  String ENABLE_LOGGING_KEY = "EnableLogging";
  String ENABLE_LOGIN_PROMPT_KEY = "EnableLoginPrompt";
  String ENABLE_SCHEMA_MIGRATION_KEY = "EnableSchemaMigration";
  String ENABLE_SCROLLABLE_RESULT_SETS_KEY = "EnableScrollableResultSets";
  String ENCRYPTION_METHOD_KEY = "encryptionMethod";
  String ENCRYPTION_NONE = "NoEncryption";
  String ENCRYPTION_SSL = "SSL";
  String ENCRYPTION_DB_ENCRYPTION = "DBEncryption";
  String ENCRYPTION_SSL3 = "SSL3";
  String ENCRYPTION_SSL2 = "SSL2";
  String ENCRYPTION_TLS1 = "TLS1";
  String ENCRYPTION_REQUEST_SSL = "RequestSSL";
  String ENCRYPTION_LOGIN_SSL = "LoginSSL";
  String ENCRYPTION_STRICT = "Strict";
  /**
   * Nine methods take indexes 0 to 8; ENCRYPTION_METHODS[ENCRYPTION_TLS1_INDEX] is element 5,
   * "TLS1".
   */
  String[] ENCRYPTION_METHODS = {"NoEncryption", "SSL", "DBEncryption", "SSL3", "SSL2", "TLS1", "RequestSSL", "LoginSSL", "Strict"};
  int ENCRYPTION_NONE_INDEX = 0;
  int ENCRYPTION_SSL_INDEX = 1;
  int ENCRYPTION_DB_ENCRYPTION_INDEX = 2;
  int ENCRYPTION_SSL3_INDEX = 3;
  int ENCRYPTION_SSL2_INDEX = 4;
  int ENCRYPTION_TLS1_INDEX = 5;
  int ENCRYPTION_REQUEST_SSL_INDEX = 6;
  int ENCRYPTION_LOGIN_SSL_INDEX = 7;
  int ENCRYPTION_STRICT_INDEX = 8;
  String ENFORCE_DECIMAL_DOUBLE_ROUNDING_KEY = "EnforceDecimalDoubleRounding";
  String EXTENDED_OPTIONS_KEY = "ExtendedOptions";
  String FAILOVER_GRANULARITY_KEY = "FailoverGranularity";
  String GRANULARITY_NON_ATOMIC = "NonAtomic";
  String GRANULARITY_ATOMIC = "Atomic";
  String GRANULARITY_ATOMIC_WITH_REPOSITIONING = "AtomicWithRepositioning";
  String GRANULARITY_DISABLE_INTEGRITY_CHECK = "DisableIntegrityCheck";
  /**
   * GRANULARITY_VALUES[GRANULARITY_ATOMIC_WITH_REPOSITIONING_INDEX] is element 2,
   * "AtomicWithRepositioning".
   */
  String[] GRANULARITY_VALUES = {"NonAtomic", "Atomic", "AtomicWithRepositioning", "DisableIntegrityCheck"};
  int GRANULARITY_NON_ATOMIC_INDEX = 0;
  int GRANULARITY_ATOMIC_INDEX = 1;
  int GRANULARITY_ATOMIC_WITH_REPOSITIONING_INDEX = 2;
  int GRANULARITY_DISABLE_INTEGRITY_CHECK_INDEX = 3;
  String FAILOVER_MODE_KEY = "FailoverMode";
  String FAILOVER_MODE_CONNECT = "Connect";
  String FAILOVER_MODE_EXTENDED = "Extended";
  /**
   * "Select" is also OAUTH_PROMPT_SELECT.
   */
  String FAILOVER_MODE_SELECT = "Select";
  String[] FAILOVER_MODES = {"Connect", "Extended", "Select"};
  int FAILOVER_MODE_CONNECT_INDEX = 0;
  int FAILOVER_MODE_EXTENDED_INDEX = 1;
  int FAILOVER_MODE_SELECT_INDEX = 2;
  String FAILOVER_PRECONNECT_KEY = "FailoverPreconnect";
  String FETCH_SIZE_KEY = "FetchSize";
  String GSS_CREDENTIALS_KEY = "GSSCredentials";
  String HEALTH_URI_KEY = "HealthURI";
  String HOST_NAME_IN_CERTIFICATE_KEY = "hostNameInCertificate";
  String HTTP_CACHE_SHARE_KEY = "HTTPCacheShare";
  String HTTP_CACHE_SIZE_KEY = "HTTPCacheSize";
  String HTTP_CACHE_STATEMENT_KEY = "HTTPCacheStatement";
  String HTTP_CACHE_TIMEOUT_KEY = "HTTPCacheTimeout";
  String IANA_APP_CODE_PAGE_KEY = "IANAAppCodePage";
  String IMPORT_STATEMENT_POOL_KEY = "ImportStatementPool";
  String INITIALIZATION_STRING_KEY = "InitializationString";
  String INITIAL_POOL_SIZE_KEY = "InitialPoolSize";
  String INJECT_IN_CLAUSE_KEY = "InjectInClause";
  String INSENSITIVE_RESULT_SET_BUFFER_SIZE_KEY = "InsensitiveResultSetBufferSize";
  String IN_VALUES_LIMIT_KEY = "InValuesLimit";
  String IS_TLS_TUNNEL_KEY = "IsTLSTunnel";
  String JAVA_DOUBLE_TO_STRING_KEY = "JavaDoubleToString";
  String JDBC_BEHAVIOR_KEY = "JDBCBehavior";
  String JVM_ARGS_KEY = "JVMArgs";
  String JVM_CLASS_PATH_KEY = "JVMClassPath";
  String JVM_PATH_KEY = "JVMPath";
  String JWT_CERT_ALIAS_KEY = "JWTCertAlias";
  String JWT_CERT_PASSWORD_KEY = "JWTCertPassword";
  String JWT_CERT_STORE_KEY = "JWTCertStore";
  String KEY_PASSWORD_KEY = "KeyPassword";
  String KEYSTORE_KEY = "Keystore";
  String KEYSTORE_PASSWORD_KEY = "KeystorePassword";
  String LOAD_BALANCING_KEY = "LoadBalancing";
  String LOAD_LIBRARY_PATH_KEY = "LoadLibraryPath";
  String LOG_CONFIG_FILE_KEY = "LogConfigFile";
  String LOGIN_CONFIG_NAME_KEY = "loginConfigName";
  String LOGIN_TIMEOUT_KEY = "loginTimeout";
  String LOGIN_TIMEOUT_INTERRUPT_KEY = "LoginTimeoutInterrupt";
  String LOGOFF_URI_KEY = "LogoffURI";
  String MAX_CONNECTIONS_PER_SERVER_KEY = "MaxConnectionsPerServer";
  String MAX_IDLE_TIME_KEY = "MaxIdleTime";
  String MAX_POOLED_STATEMENTS_KEY = "MaxPooledStatements";
  String MAX_POOL_SIZE_KEY = "MaxPoolSize";
  String MIN_POOL_SIZE_KEY = "MinPoolSize";
  String NON_DEFAULT_KEYSTORE_PROVIDER_KEY = "NonDefaultKeystoreProvider";
  String OAUTH_CODE_KEY = "OAuthCode";
  String OAUTH_PROMPT_KEY = "OAuthPrompt";
  String OAUTH_PROMPT_OMIT = "Omit";
  String OAUTH_PROMPT_NONE = "None";
  String OAUTH_PROMPT_CONSENT = "Consent";
  String OAUTH_PROMPT_SELECT = "Select";
  String OAUTH_PROMPT_LOGIN = "Login";
  String OAUTH_PROMPT_BOTH = "Both";
  String OAUTH_PROMPT_FORCE = "Force";
  String OAUTH_PROMPT_AUTO = "Auto";
  /**
   * Eight prompts take indexes 0 to 7. "None", "Select", "Both" and "Auto" here also appear as
   * values of other settings.
   */
  String[] OAUTH_PROMPT_VALUES = {"Omit", "None", "Consent", "Select", "Login", "Both", "Force", "Auto"};
  int OAUTH_PROMPT_OMIT_INDEX = 0;
  int OAUTH_PROMPT_NONE_INDEX = 1;
  int OAUTH_PROMPT_CONSENT_INDEX = 2;
  int OAUTH_PROMPT_SELECT_INDEX = 3;
  int OAUTH_PROMPT_LOGIN_INDEX = 4;
  int OAUTH_PROMPT_BOTH_INDEX = 5;
  int OAUTH_PROMPT_FORCE_INDEX = 6;
  int OAUTH_PROMPT_AUTO_INDEX = 7;
  String OAUTH_STATE_KEY = "OAuthState";
  String PASSWORD_KEY = "Password";
  String PORT_NUMBER_KEY = "portnumber";
  String PRE_EXECUTE_CORRELATED_KEY = "PreExecuteCorrelated";
  String PROGRAM_ID_KEY = "ProgramID";
  String PROPERTY_CYCLE_KEY = "PropertyCycle";
  String PROXY_HOST_KEY = "ProxyHost";
  String PROXY_PASSWORD_KEY = "ProxyPassword";
  String PROXY_PORT_KEY = "ProxyPort";
  String PROXY_USER_KEY = "ProxyUser";
  String PUSH_DOWN_AGGREGATES_KEY = "PushDownAggregates";
  String QUERY_EVALUATION_MODE_KEY = "QueryEvaluationMode";
  String QUERY_TIMEOUT_KEY = "QueryTimeout";
  String RANDOM_GENERATOR_KEY = "RandomGenerator";
  String RANDOM_GENERATOR_RANDOM = "Random";
  String RANDOM_GENERATOR_SECURE_RANDOM = "SecureRandom";
  /**
   * Two generators: "Random" at 0 and "SecureRandom" at 1.
   */
  String[] RANDOM_GENERATORS = {"Random", "SecureRandom"};
  int RANDOM_GENERATOR_RANDOM_INDEX = 0;
  int RANDOM_GENERATOR_SECURE_RANDOM_INDEX = 1;
  String READ_AHEAD_KEY = "ReadAhead";
  String READ_AHEAD_OPTIMIZATION_KEY = "ReadAheadOptimization";
  String READ_AHEAD_SPECULATIVE = "Speculative";
  String READ_AHEAD_CALLS = "Calls";
  /**
   * Holds the ReadAheadOptimization choices, "Speculative" at 0 and "Calls" at 1, kept apart from
   * the separate ReadAhead key above.
   */
  String[] READ_AHEAD_OPTIMIZATIONS = {"Speculative", "Calls"};
  int READ_AHEAD_SPECULATIVE_INDEX = 0;
  int READ_AHEAD_CALLS_INDEX = 1;
  String READ_ONLY_KEY = "ReadOnly";
  String RECORD_REST_ENTITIES_KEY = "RecordRESTEntities";
  String RECORD_REST_EVENTS_KEY = "RecordRESTEvents";
  String REDIRECT_METHODS_KEY = "RedirectMethods";
  String REDIRECT_URI_KEY = "RedirectURI";
  String REFRESH_DIRTY_CACHE_KEY = "RefreshDirtyCache";
  String REFRESH_SCHEMA_KEY = "RefreshSchema";
  String REFRESH_TOKEN_KEY = "RefreshToken";
  String REGION_KEY = "Region";
  String REGISTER_STATEMENT_POOL_MONITOR_MBEAN_KEY = "RegisterStatementPoolMonitorMBean";
  String REPORT_CODEPAGE_CONVERSION_ERRORS_KEY = "ReportCodepageConversionErrors";
  /**
   * No key constant carries this group's name; it follows REPORT_CODEPAGE_CONVERSION_ERRORS_KEY,
   * but the interface does not link them.
   */
  String ERROR_HANDLING_IGNORE = "IgnoreErrors";
  String ERROR_HANDLING_RETURN_ERROR = "ReturnError";
  String ERROR_HANDLING_RETURN_WARNING = "ReturnWarning";
  String[] ERROR_HANDLING_VALUES = {"IgnoreErrors", "ReturnError", "ReturnWarning"};
  int ERROR_HANDLING_IGNORE_INDEX = 0;
  int ERROR_HANDLING_RETURN_ERROR_INDEX = 1;
  int ERROR_HANDLING_RETURN_WARNING_INDEX = 2;
  String REQUEST_TOKEN_URI_KEY = "RequestTokenURI";
  String RESULT_SET_METADATA_OPTIONS_KEY = "ResultSetMetadataOptions";
  String RETRY_EXCEPTIONS_KEY = "RetryExceptions";
  String RETURN_TOKENS_KEY = "ReturnTokens";
  String ROLE_NAME_KEY = "RoleName";
  String SCHEMA_MAP_KEY = "SchemaMap";
  String SCHEMA_VIEW_KEY = "SchemaView";
  String SCHEMA_VIEW_BOTH = "Both";
  String SCHEMA_VIEW_NATIVE = "Native";
  String SCHEMA_VIEW_NORMALIZED = "Normalized";
  /**
   * "Both" is also OAUTH_PROMPT_BOTH; here it sits at index 0, while OAUTH_PROMPT_BOTH_INDEX is 5.
   */
  String[] SCHEMA_VIEW_VALUES = {"Both", "Native", "Normalized"};
  int SCHEMA_VIEW_BOTH_INDEX = 0;
  int SCHEMA_VIEW_NATIVE_INDEX = 1;
  int SCHEMA_VIEW_NORMALIZED_INDEX = 2;
  String SCOPE_KEY = "Scope";
  String SECRET_KEY_KEY = "SecretKey";
  String SECURE_RANDOM_ALGORITHM_KEY = "SecureRandomAlgorithm";
  String SECURITY_TOKEN_KEY = "SecurityToken";
  String SERVER_IDLE_TIMEOUT_KEY = "ServerIdleTimeout";
  String SERVER_LAUNCH_TIMEOUT_KEY = "ServerLaunchTimeout";
  String SERVER_NAME_KEY = "servername";
  String SERVER_PATH_KEY = "ServerPath";
  String SERVER_PORT_NUMBER_KEY = "ServerPortNumber";
  String SERVER_PROXY_HOST_KEY = "ServerProxyHost";
  String SERVER_PROXY_PASSWORD_KEY = "ServerProxyPassword";
  String SERVER_PROXY_PORT_KEY = "ServerProxyPort";
  String SERVER_PROXY_USER_KEY = "ServerProxyUser";
  String SERVICE_NAME_KEY = "ServiceName";
  String SERVICE_PRINCIPAL_NAME_KEY = "servicePrincipalName";
  String SIGNATURE_METHOD_KEY = "SignatureMethod";
  String SPY_ATTRIBUTES_KEY = "SpyAttributes";
  String SQL_ENGINE_MODE_KEY = "SQLEngineMode";
  String ENGINE_MODE_AUTO = "Auto";
  String ENGINE_MODE_SERVER = "Server";
  String ENGINE_MODE_DIRECT = "Direct";
  String ENGINE_MODE_BROKER = "Broker";
  String ENGINE_MODE_DIRECT_SERIAL = "DirectSerial";
  /**
   * Five modes take indexes 0 to 4. "Auto" at 0 is also the string AUTO_AUTH.
   */
  String[] ENGINE_MODES = {"Auto", "Server", "Direct", "Broker", "DirectSerial"};
  int ENGINE_MODE_AUTO_INDEX = 0;
  int ENGINE_MODE_SERVER_INDEX = 1;
  int ENGINE_MODE_DIRECT_INDEX = 2;
  int ENGINE_MODE_BROKER_INDEX = 3;
  int ENGINE_MODE_DIRECT_SERIAL_INDEX = 4;
  String SQL_SERVICE_KEY = "SQLService";
  String STMT_CALL_LIMIT_KEY = "StmtCallLimit";
  String STMT_CALL_LIMIT_BEHAVIOR_KEY = "StmtCallLimitBehavior";
  String STMT_CALL_LIMIT_UNUSED = "Unused";
  String STMT_CALL_LIMIT_ERROR_ALWAYS = "ErrorAlways";
  String STMT_CALL_LIMIT_RETURN_RESULTS = "ReturnResults";
  /**
   * STMT_CALL_LIMIT_VALUES[STMT_CALL_LIMIT_RETURN_RESULTS_INDEX] is element 2, "ReturnResults".
   */
  String[] STMT_CALL_LIMIT_VALUES = {"Unused", "ErrorAlways", "ReturnResults"};
  int STMT_CALL_LIMIT_UNUSED_INDEX = 0;
  int STMT_CALL_LIMIT_ERROR_ALWAYS_INDEX = 1;
  int STMT_CALL_LIMIT_RETURN_RESULTS_INDEX = 2;
  String STRING_TRUNCATION_METHOD_KEY = "StringTruncationMethod";
  String STRING_TRUNCATION_KEEP = "Keep";
  String STRING_TRUNCATION_AS_NULL = "AsNull";
  String STRING_TRUNCATION_TRUNCATE = "Truncate";
  String STRING_TRUNCATION_ERROR = "Error";
  /**
   * Same first two values and last value as BINARY_TRUNCATION_METHODS, with "Truncate" inserted at
   * 2, so "Error" is index 3 here and 2 there.
   */
  String[] STRING_TRUNCATION_METHODS = {"Keep", "AsNull", "Truncate", "Error"};
  int STRING_TRUNCATION_KEEP_INDEX = 0;
  int STRING_TRUNCATION_AS_NULL_INDEX = 1;
  int STRING_TRUNCATION_TRUNCATE_INDEX = 2;
  int STRING_TRUNCATION_ERROR_INDEX = 3;
  String STRING_TRUNCATION_METHOD_FOR_WRITES_KEY = "StringTruncationMethodForWrites";
  String WRITES_TRUNCATION_KEEP = "Keep";
  String WRITES_TRUNCATION_ERROR = "Error";
  /**
   * Only two values, so "Error" is index 1 here, compared with 3 in STRING_TRUNCATION_METHODS.
   */
  String[] WRITES_TRUNCATION_METHODS = {"Keep", "Error"};
  int WRITES_TRUNCATION_KEEP_INDEX = 0;
  int WRITES_TRUNCATION_ERROR_INDEX = 1;
  String TIMESTAMP_FACTOR_KEY = "TimestampFactor";
  String TOKEN_URI_KEY = "TokenURI";
  String TRANSACTION_MODE_KEY = "TransactionMode";
  String TRANSACTION_NO_TRANSACTIONS = "NoTransactions";
  String TRANSACTION_IGNORE = "Ignore";
  String TRANSACTION_BATCH_EMULATED = "BatchEmulated";
  String TRANSACTION_FULL = "Full";
  /**
   * TRANSACTION_MODES[TRANSACTION_FULL_INDEX] is element 3, "Full", the last of four modes.
   */
  String[] TRANSACTION_MODES = {"NoTransactions", "Ignore", "BatchEmulated", "Full"};
  int TRANSACTION_NO_TRANSACTIONS_INDEX = 0;
  int TRANSACTION_IGNORE_INDEX = 1;
  int TRANSACTION_BATCH_EMULATED_INDEX = 2;
  int TRANSACTION_FULL_INDEX = 3;
  String TRUSTSTORE_KEY = "Truststore";
  String TRUSTSTORE_PASSWORD_KEY = "TruststorePassword";
  String USER_KEY = "User";
  String USER_AGENT_KEY = "UserAgent";
  String USE_SYSTEM_PROXY_OPTIONS_KEY = "UseSystemProxyOptions";
  String VALIDATE_IS_CLOSED_KEY = "ValidateIsClosed";
  String VALIDATE_SERVER_CERTIFICATE_KEY = "ValidateServerCertificate";
  String WORKAROUNDS_KEY = "Workarounds";
  String WORKAROUNDS2_KEY = "Workarounds2";
  String WS_COMPRESS_DATA_KEY = "WSCompressData";
  String WS_COMPRESS_COMPRESS = "Compress";
  String WS_COMPRESS_NONE = "None";
  /**
   * "Compress" at 0, and "None" at 1, which is the same string as NONE_AUTH.
   */
  String[] WS_COMPRESS_VALUES = {"Compress", "None"};
  int WS_COMPRESS_COMPRESS_INDEX = 0;
  int WS_COMPRESS_NONE_INDEX = 1;
  String WS_FETCH_SIZE_KEY = "WSFetchSize";
  String WS_POOL_SIZE_KEY = "WSPoolSize";
  String WS_RETRY_COUNT_KEY = "WSRetryCount";
  String WS_TIMEOUT_KEY = "WSTimeout";
}
