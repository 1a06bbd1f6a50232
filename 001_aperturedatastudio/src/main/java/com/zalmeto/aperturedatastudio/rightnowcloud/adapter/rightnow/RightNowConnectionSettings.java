/*
 * Reads the connection options of a RightNow SOAP connection, checks them and keeps the results as
 * typed fields. The static block registers each key that validate later reads. The constructor
 * then runs validate, which fills every option field, and only after that builds the connection
 * key from the login URL and user id and turns the timeout into milliseconds. Password fields are
 * stored in the form PasswordCodec.encode returns and are decoded again on each getter call. The
 * static resolve methods work on raw ConnectionProperties rather than on an instance, deriving a
 * login URL or host from whichever of loginurl, loginhost and servername is set.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import com.zalmeto.aperturedatastudio.jdbc.rightnowbase.ConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.rightnowbase.ExceptionGenerator;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.RefreshSettings;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowutil.PasswordCodec;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * The JDBC connection settings
 */
public class RightNowConnectionSettings extends RefreshSettings {

	public static final String ENABLE_TEST_PROCS_KEY = "enabletestprocs";
	public static final String PRODUCT_NAME = "RIGHTNOW";
	public static final String HTTPS_URL_FORMAT = "https://%s/services/soap/connect/soap";
	public static final String URL_FORMAT = "%s/services/soap/connect/soap";
	public static final int COMPRESS_DISABLED = 0;
	public static final int COMPRESS_ENABLED = 1;
	public static final int DEFAULT_PROXY_PORT = 0;
	public static int timeoutMillis = 10000;
	public static final int DEFAULT_TIMEOUT_SECONDS = 120;
	public static final int DEFAULT_TEST_PROCS = 0;
	public static final String INTERFACE_NAME_KEY = "interfacename";
	public static final String LOGIN_HOST_KEY = "loginhost";
	public static final String LOGIN_URL_KEY = "loginurl";
	public static final String PASSWORD_KEY = "password";
	public static final String PROXY_HOST_KEY = "proxyhost";
	public static final String PROXY_PASSWORD_KEY = "proxypassword";
	public static final String PROXY_PORT_KEY = "proxyport";
	public static final String PROXY_USER_KEY = "proxyuser";
	public static final String TRUST_STORE_KEY = "truststore";
	public static final String TRUST_STORE_PASSWORD_KEY = "truststorepassword";
	public static final String ENABLE_PREF_EB2014_SITES_KEY = "enableprefeb2014sites";
	public static final String SERVER_NAME_KEY = "servername";
	public static final String USER_ID_KEY = "userid";
	public static final String WS_COMPRESS_DATA_KEY = "wscompressdata";
	public static final String WS_FETCH_SIZE_KEY = "wsfetchsize";
	public static final String WS_RETRY_COUNT_KEY = "wsretrycount";
	public static final String WS_TIMEOUT_KEY = "wstimeout";
	public static final String LOG_SOAP_KEY = "logsoap";
	public static final String ENABLE_PAGING_WITH_ORDER_BY_ID_KEY = "enablepagingwithorderbyid";
	public static final String DRIVER_VERSION_STRING_KEY = "driverversionstring";
	public static final String SOAP_APP_ID_STRING_KEY = "soapappidstring";
	public static final String PROCESSING_OPTIONS_KEY = "processingoptions";
	public static final String ENABLE_MTOM_SUPPORT_KEY = "enablemtomsupport";
	public static final String RETURN_RAW_RESULTS_KEY = "returnrawresults";

	public static final String ORACLE_SERVICE_CLOUD_DATABASE_KEY = "oracleserviceclouddatabase";

	public static final String MANAGED_OBJECTS_KEY = "managedobjects";
	public static final String ENABLE_ACCESS_REQUEST_HEADER_KEY = "enableaccessrequestheader";
	public static final String CRYPTO_PROTOCOL_VERSION_KEY = "cryptoprotocolversion";

	static {
		// Each key that validate reads through getOption or getIntOption is registered here with
		// the base settings class.
		registerKey(ENABLE_TEST_PROCS_KEY);
		registerKey(INTERFACE_NAME_KEY);
		registerKey(LOGIN_HOST_KEY);
		registerKey(LOGIN_URL_KEY);
		registerKey(PASSWORD_KEY);
		registerKey(PROXY_HOST_KEY);
		registerKey(PROXY_PASSWORD_KEY);
		registerKey(PROXY_PORT_KEY);
		registerKey(PROXY_USER_KEY);
		registerKey(TRUST_STORE_KEY);
		registerKey(TRUST_STORE_PASSWORD_KEY);
		registerKey(ENABLE_PREF_EB2014_SITES_KEY);
		registerKey(SERVER_NAME_KEY);
		registerKey(USER_ID_KEY);
		registerKey(WS_COMPRESS_DATA_KEY);
		registerKey(WS_FETCH_SIZE_KEY);
		registerKey(WS_RETRY_COUNT_KEY);
		registerKey(WS_TIMEOUT_KEY);
		registerKey(LOG_SOAP_KEY);
		registerKey(ENABLE_PAGING_WITH_ORDER_BY_ID_KEY);
		registerKey(DRIVER_VERSION_STRING_KEY);
		registerKey(SOAP_APP_ID_STRING_KEY);
		registerKey(PROCESSING_OPTIONS_KEY);
		registerKey(ENABLE_MTOM_SUPPORT_KEY);
		registerKey(ORACLE_SERVICE_CLOUD_DATABASE_KEY);
		registerKey(RETURN_RAW_RESULTS_KEY);
		registerKey(MANAGED_OBJECTS_KEY);
		registerKey(ENABLE_ACCESS_REQUEST_HEADER_KEY);
		registerKey(CRYPTO_PROTOCOL_VERSION_KEY);
	}

	private static String revision4 = "$Revision$";

	private PasswordCodec passwordCodec;
	private String interfaceName;
	private String loginHost;
	private String loginUrl;
	/**
	 * Holds the output of passwordCodec.encode, not the plain text; getPassword decodes it on
	 * every call, and the two other char[] password fields work the same way.
	 */
	private char[] password;
	private String proxyHost;
	private char[] proxyPassword;
	private int proxyPort;
	private String proxyUser;
	private String trustStore;
	private char[] trustStorePassword;
	private boolean enablePrefEb2014Sites;
	private String userId;
	private int compressMode;
	private int fetchSize;
	private int retryCount;
	private int timeoutSeconds;
	private int logSoap;
	/**
	 * Derived once in the constructor from timeoutSeconds, so the default of 120 seconds gives
	 * 120000.
	 */
	private int timeoutMillisValue;
	/**
	 * Built as "loginurl=<url>;userid=<user>" with both values lower-cased; the field below holds
	 * the same text plus a trailing ";".
	 */
	private String connectionKey;
	private String connectionKeyWithSeparator;
	private int testProcsEnabled;
	private boolean enablePagingWithOrderById;
	private String driverVersion;
	private String soapAppId;
	private int processingOptions;
	private boolean mtomSupport;

	/**
	 * This initial NONE is replaced by validate, which falls back to REPORT when the option is
	 * absent.
	 */
	private QueryDatabaseOption queryDatabaseOption = QueryDatabaseOption.NONE;
	private boolean returnRawResults;

	private String managedObjects;
	private boolean accessRequestHeader;
	private String sessionId;
	private String cryptoProtocolVersion;

	private long lastAccessTime;
	private long expiryTime;

	/**
	 * The order matters: validate fills loginUrl, userId and timeoutSeconds, which the key
	 * building and the millisecond conversion below read.
	 */
	protected RightNowConnectionSettings(String product, ErrorFactory errorFactory) throws SchemaException {
		super(product, errorFactory);

		// Must exist before validate runs, because validate encodes the three password options
		// with it.
		passwordCodec = new PasswordCodec();

		validate();

		StringBuilder keyBuilder = new StringBuilder();
		keyBuilder.append(LOGIN_URL_KEY);
		keyBuilder.append("=");
		keyBuilder.append(loginUrl.toLowerCase());
		keyBuilder.append(";");
		keyBuilder.append(USER_ID_KEY);
		keyBuilder.append("=");
		keyBuilder.append(userId.toLowerCase());
		connectionKey = keyBuilder.toString();
		// The separator is appended only after connectionKey is captured, so the two keys differ
		// by exactly the final ";".
		keyBuilder.append(";");
		connectionKeyWithSeparator = keyBuilder.toString();
		// Zero is allowed here and gives 0 ms; a negative value has already been rejected in
		// validate.
		timeoutMillisValue = timeoutSeconds * 1000;
	}

	@Override
	protected void validate() throws SchemaException {
		// The base class is validated first, then each option of this class is read and checked in
		// turn.
		super.validate();

		interfaceName = getOption(INTERFACE_NAME_KEY, (String) null);
		loginHost = getOption(LOGIN_HOST_KEY, (String) null);
		// A value made only of spaces counts as missing, so servername is used instead.
		if (loginHost == null || loginHost.trim().length() == 0) {
			loginHost = getOption(SERVER_NAME_KEY, loginHost);
		}
		loginUrl = getOption(LOGIN_URL_KEY, (String) null);
		String passwordValue = getOption(PASSWORD_KEY, "");
		password = passwordCodec.encode(passwordValue);
		proxyHost = getOption(PROXY_HOST_KEY, "");
		String proxyPasswordValue = getOption(PROXY_PASSWORD_KEY, "");
		proxyPassword = passwordCodec.encode(proxyPasswordValue);
		// Only a negative port is rejected; there is no upper bound check.
		proxyPort = getIntOption(PROXY_PORT_KEY, DEFAULT_PROXY_PORT);
		if (proxyPort < 0) {
			throw errorFactory.valueError(PROXY_PORT_KEY);
		}
		proxyUser = getOption(PROXY_USER_KEY, "");
		trustStore = getOption(TRUST_STORE_KEY, (String) null);
		String trustStorePasswordValue = getOption(TRUST_STORE_PASSWORD_KEY, (String) null);
		trustStorePassword = passwordCodec.encode(trustStorePasswordValue);
		enablePrefEb2014Sites = Boolean.parseBoolean(getOption(ENABLE_PREF_EB2014_SITES_KEY, "false"));
		userId = getOption(USER_ID_KEY, "");
		// Matched without regard to case, so "COMPRESS" enables and "None" disables; an absent
		// option enables compression, and any other text raises a value error for this key.
		String compressValue = getOption(WS_COMPRESS_DATA_KEY, (String) null);
		if (compressValue != null) {
			String normalized = compressValue.toLowerCase();
			if (normalized.equals("compress")) {
				compressMode = COMPRESS_ENABLED;
			}
			else if (normalized.equals("none")) {
				compressMode = COMPRESS_DISABLED;
			}
			else {
				throw errorFactory.valueError(WS_COMPRESS_DATA_KEY);
			}
		}
		else {
			compressMode = COMPRESS_ENABLED;
		}
		// Zero by default with no range check; setFetchSize can still replace the value later.
		fetchSize = getIntOption(WS_FETCH_SIZE_KEY, 0);
		retryCount = getIntOption(WS_RETRY_COUNT_KEY, 0);
		if (retryCount < 0) {
			throw errorFactory.valueError(WS_RETRY_COUNT_KEY);
		}
		timeoutSeconds = getIntOption(WS_TIMEOUT_KEY, DEFAULT_TIMEOUT_SECONDS);
		if (timeoutSeconds < 0) {
			throw errorFactory.valueError(WS_TIMEOUT_KEY);
		}
		testProcsEnabled = getIntOption(ENABLE_TEST_PROCS_KEY, DEFAULT_TEST_PROCS);
		logSoap = getIntOption(LOG_SOAP_KEY, 0);
		enablePagingWithOrderById = Boolean.parseBoolean(getOption(ENABLE_PAGING_WITH_ORDER_BY_ID_KEY, "true"));
		driverVersion = getOption(DRIVER_VERSION_STRING_KEY, "");
		soapAppId = getOption(SOAP_APP_ID_STRING_KEY, "DataDirect_JDBC");
		// Text from " (" onward is dropped, so "MyApp (1.2)" becomes "MyApp"; because the index
		// must be above 0, a value that starts with " (" is kept whole.
		if (soapAppId != null) {
			int index = soapAppId.indexOf(" (");
			if (index > 0) {
				soapAppId = soapAppId.substring(0, index);
			}
		}
		processingOptions = getIntOption(PROCESSING_OPTIONS_KEY, 0);
		mtomSupport = Boolean.parseBoolean(getOption(ENABLE_MTOM_SUPPORT_KEY, "true"));

		returnRawResults = Boolean.parseBoolean(getOption(RETURN_RAW_RESULTS_KEY, "true"));
		// Parsed last, below, where an invalid value's SQLException is rethrown as a
		// SchemaException that keeps its message, SQL state and error code.
		String databaseOption = getOption(ORACLE_SERVICE_CLOUD_DATABASE_KEY, QueryDatabaseOption.REPORT.getValue());
		managedObjects = getOption(MANAGED_OBJECTS_KEY, "");
		accessRequestHeader = Boolean.parseBoolean(getOption(ENABLE_ACCESS_REQUEST_HEADER_KEY, "true"));
		cryptoProtocolVersion = getOption(CRYPTO_PROTOCOL_VERSION_KEY, "");
		try {
			queryDatabaseOption = QueryDatabaseOption.fromOptionValue(databaseOption);
		}
		catch (SQLException e) {
			throw new SchemaException(e.getMessage(), e.getSQLState(), e.getErrorCode());
		}
	}

	@Override
	public String getSettingsKey() {
		// Returns the key without the trailing separator.
		return connectionKey;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public boolean isEnablePagingWithOrderById() {
		return enablePagingWithOrderById;
	}

	public String getLoginHost() {
		return loginHost;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public String getPassword() {
		return passwordCodec.decode(password);
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public String getProxyPassword() {
		return passwordCodec.decode(proxyPassword);
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public String getTrustStore() {
		return trustStore;
	}

	public String getTrustStorePassword() {
		return passwordCodec.decode(trustStorePassword);
	}

	/**
	 * The primitive field is boxed, so this never returns null.
	 */
	public Boolean getEnablePrefEb2014Sites() {
		return enablePrefEb2014Sites;
	}

	public String getUserId() {
		return userId;
	}

	public int getCompressMode() {
		return compressMode;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	public int getTimeoutMillisValue() {
		return timeoutMillisValue;
	}

	public int getTestProcsEnabled() {
		return testProcsEnabled;
	}

	public int getLogSoap() {
		return logSoap;
	}

	public int getProcessingOptions() {
		return processingOptions;
	}

	@Override
	protected boolean isDeprecated(String key) {
		// The test compares references, so it is true for the PASSWORD_KEY constant or for any
		// "password" string literal, since literals are interned, but not for an equal string
		// built at run time.
		if (key == PASSWORD_KEY) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the raw property, which may be null; no check is made.
	 */
	public static String resolveInterfaceName(ConnectionProperties properties, ExceptionGenerator errorFactory)
			throws SQLException {
		return properties.getProperty(INTERFACE_NAME_KEY);
	}

	/**
	 * An explicit loginurl is returned unchanged; otherwise the URL is built from loginhost,
	 * falling back to servername, and if both are blank error 6097 is raised with state 08001.
	 */
	public static String resolveLoginUrl(ConnectionProperties properties, ExceptionGenerator errorFactory)
			throws SQLException {
		String loginUrl;

		loginUrl = properties.getProperty(LOGIN_URL_KEY);
		if (loginUrl == null || loginUrl.trim().length() == 0) {
			String loginHost = properties.getProperty(LOGIN_HOST_KEY);
			if (loginHost == null || loginHost.trim().length() == 0) {
				loginHost = properties.getProperty(SERVER_NAME_KEY);
			}
			if (loginHost == null || loginHost.trim().length() == 0) {
				throw errorFactory.createException(6097, new String[] { LOGIN_HOST_KEY }, "08001");
			}
			String interfaceName = properties.getProperty(RightNowConnectionSettings.INTERFACE_NAME_KEY);
			if (loginHost.toLowerCase().startsWith("http://")) {
				loginHost = new StringBuilder(loginHost).insert(4, "s").toString();
			}
			// A host that is already a full service URL (case ignored) is used as is.
			if (Pattern.compile("https://.*/services/soap/connect/soap", Pattern.CASE_INSENSITIVE).matcher(loginHost)
					.matches()) {
				loginUrl = loginHost;
			}
			else {
				if (loginHost.toLowerCase().startsWith("https://") && loginHost.toLowerCase().endsWith("/")) {
					loginHost = loginHost.substring(0, loginHost.length() - 1);
				}
				if (loginHost.toLowerCase().startsWith("https://")) {
					loginUrl = String.format(RightNowConnectionSettings.URL_FORMAT, loginHost, interfaceName);
				}
				else {
					// A bare host such as "h.example" gets the https scheme and the service path
					// added.
					loginUrl = String.format(RightNowConnectionSettings.HTTPS_URL_FORMAT, loginHost, interfaceName);
				}
			}
		}
		return loginUrl;
	}

	public static String resolveLoginHost(ConnectionProperties properties, ExceptionGenerator errorFactory)
			throws SQLException {
		String loginHost;

		loginHost = properties.getProperty(LOGIN_HOST_KEY);
		if (loginHost == null || loginHost.trim().length() == 0) {
			loginHost = properties.getProperty(SERVER_NAME_KEY);
		}
		if (loginHost == null || loginHost.trim().length() == 0) {
			String loginUrl = properties.getProperty(LOGIN_URL_KEY);
			if (loginUrl == null || loginUrl.trim().length() == 0) {
				throw errorFactory.createException(6097, new String[] { LOGIN_HOST_KEY }, "08001");
			}

			try {
				URL url = new URL(loginUrl);
				loginHost = url.getHost();
			}
			catch (MalformedURLException e) {
				// A loginurl that java.net.URL cannot parse is passed to the error factory to be
				// wrapped instead of being returned.
				throw errorFactory.wrapException(e);
			}
		}
		return loginHost;
	}

	public String getConnectionKeyWithSeparator() {
		return connectionKeyWithSeparator;
	}

	public String getDriverVersion() {
		return driverVersion;
	}

	public String getSoapAppId() {
		return soapAppId;
	}

	public boolean isMtomSupport() {
		return mtomSupport;
	}

	/**
	 * Pairs a numeric code with the option text; toString returns the text, so REPORT prints as
	 * "report".
	 */
	public static enum QueryDatabaseOption {
		NONE(0, "none"),
		DEFAULT(1, "default"),
		REPORT(2, "report"),
		OPERATIONAL(3, "operational");

		private int code;
		private String value;

		private QueryDatabaseOption(int code, String value) {
			this.code = code;
			this.value = value;
		}

		/**
		 * A null value gives REPORT. Matching ignores case, and only "operational", "none" and
		 * "report" are accepted, so "default" fails like any unknown value with state HY000 and
		 * code 7005.
		 */
		public static QueryDatabaseOption fromOptionValue(String optionValue) throws SQLException {
			QueryDatabaseOption queryDatabaseOption = REPORT;
			if (optionValue != null) {
				if (optionValue.equalsIgnoreCase(OPERATIONAL.getValue())) {
					queryDatabaseOption = OPERATIONAL;
				}
				else if (optionValue.equalsIgnoreCase(NONE.getValue())) {
					queryDatabaseOption = NONE;
				}
				else if (!optionValue.equalsIgnoreCase(REPORT.getValue())) {
					String exceptionMessage = String.format("'%s' is an invalid value for the query database option.",
							optionValue);
					throw new SQLException(exceptionMessage, "HY000", 7005);
				}
			}
			return queryDatabaseOption;
		}

		/**
		 * Only REPORT demands read-only mode; every other constant passes whatever the flag is.
		 */
		public void validateReadOnlyMode(boolean readOnly) throws SQLException {
			if (this == REPORT && !readOnly) {
				String exceptionMessage = String.format(
						"The '%s' value for the query database option is only valid in read-only mode.", getValue());
				throw new SQLException(exceptionMessage, "HY000", 7005);
			}
		}

		public int getCode() {
			return code;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	public QueryDatabaseOption getQueryDatabaseOption() {
		return queryDatabaseOption;
	}

	/**
	 * Replaces the value parsed in validate without any check.
	 */
	public void setQueryDatabaseOption(QueryDatabaseOption queryDatabaseOption) {
		this.queryDatabaseOption = queryDatabaseOption;
	}

	public boolean isReturnRawResults() {
		return returnRawResults;
	}

	public String getManagedObjects() {
		return managedObjects;
	}

	public String getCryptoProtocolVersion() {
		return cryptoProtocolVersion;
	}

	/**
	 * Session id, last access time and expiry time are set only by callers through these setters;
	 * validate never touches them.
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public boolean isAccessRequestHeader() {
		return accessRequestHeader;
	}

	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

}
