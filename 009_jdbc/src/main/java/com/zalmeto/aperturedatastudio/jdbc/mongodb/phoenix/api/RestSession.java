/*
 * Sends REST requests for a data adapter session and turns each response into a result, a retry, a
 * re-authentication or an error. The constructor reads connection options into an authenticator,
 * debug record and playback files, an entity-recording pattern and an HTTP response cache. The
 * HTTP client and its proxy settings are built lazily on first use. Every doREST overload funnels
 * into doRESTImpl, which picks a transport from the URI scheme, looks up a REST action map to
 * choose a fetch state, and loops until that state ends the call. Usage counters stay local until
 * a pooled PhoenixRequest is attached, after which most of them are forwarded to it. openInternal
 * must run before requests are sent and closeInternal releases the cache and the client; static
 * helpers build service URIs, mask credentials in logs and load resources through several class
 * loaders.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.ddtek.portal.api.FactoryAPI;
import com.ddtek.portal.api.LoggerAPI;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.AuthContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.NoneAuthenticator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ApiResponse;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.BodyType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.CacheHeaders;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.CachedResponseStream;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.FetchState;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.HttpClientHelper;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LocalResponse;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ProgressListener;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RestAction;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.UriScheme;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.ChangeTracker;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ColumnDefinition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.DataSource;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowBatch;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultSetReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.TableDefinition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaColumnSet;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaReport;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ParameterDef;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.AbstractPhoenixProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.ZephyrDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.DatabaseURLType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlStatement;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.Catalog;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.FilePersistence;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Abstract base for REST-backed sessions: subclasses must supply getNativeCommandText and may
 * override hooks such as deferAuthentication, adjustHttpMethod, examineHttpResponse,
 * applyUserAgent and reportRetryFailure.
 */
public abstract class RestSession extends AbstractDataAdapter implements AuthContext {
	/**
	 * Compiled case-insensitively from RecordRESTEntities, and null when that option is empty, in
	 * which case recordRestEntity returns false for every URL.
	 */
	private final Pattern recordEntityPattern;
	private final ConnectionOptions sessionOptions;
	/**
	 * Not final because openByAttaching replaces it with the attached request's model when that
	 * request has one.
	 */
	private Authenticator authModel;
	/**
	 * Created on first use by getClient and closed in closeInternal; null until then.
	 */
	private CloseableHttpClient httpClient = null;
	/**
	 * Set while a pooled request is attached; when non-null, openSession/closeSession and most
	 * usage counters are routed to it instead of to this session.
	 */
	protected PhoenixRequest request;
	/**
	 * Filled together with httpClient in getClient; getProxy chooses between this plain-HTTP
	 * config and the HTTPS one by the request's scheme.
	 */
	private RequestConfig proxyConfig;
	private RequestConfig secureProxyConfig;
	/**
	 * Null unless RecordRESTEvents is enabled; doRESTImpl appends one ProgressListener per attempt
	 * while synchronized on this list.
	 */
	private final ArrayList<ProgressListener> restEvents;
	/**
	 * A directory receives plain entries, any other path receives entries encrypted with
	 * debugRecordPassword.
	 */
	private final File debugRecordFile;

	private final String debugRecordPassword;

	/**
	 * When set, every request is answered from this recording, whatever scheme its URI has.
	 */
	private final File debugPlaybackFile;
	/**
	 * Keys the ZipRecorder index for both recording and playback, so it must stay stable for the
	 * life of the session.
	 */
	private String connectionId;
	private boolean useDataPage;
	/**
	 * Replacing it through setDataPage commits the previous tracker first.
	 */
	private ChangeTracker dataPage = null;

	private String jitLoggerName = null;

	/**
	 * Consulted only for network requests in doRESTImpl and released in closeInternal.
	 */
	private final CacheHeaders httpCacheManager;

	/**
	 * Reads every debug, recording and authentication option once, so changes to connectOptions
	 * after construction do not reach these fields.
	 */
	protected RestSession(DriverApiBase factory, ResultContext resultContext, ConnectionOptions connectOptions,
						  ConnectionOptions options, MetaDatabase metaDatabase) {
		super(factory, resultContext, metaDatabase);
		this.sessionOptions = connectOptions;
		this.options = options;
		this.restEvents = connectOptions.getBoolean("RecordRESTEvents") ? new ArrayList<>() : null;
		this.httpCacheManager = CacheHeaders.create(this);
		String debugRecord = connectOptions.getString("DebugRecord");
		this.debugRecordFile = StringUtils.isEmpty(debugRecord) ? null : new File(debugRecord);
		String debugPlayback = connectOptions.getString("DebugPlayback");
		this.debugPlaybackFile = StringUtils.isEmpty(debugPlayback) ? null : new File(debugPlayback);
		String recordRestEntities = connectOptions.getString("RecordRESTEntities");
		this.recordEntityPattern = StringUtils.isEmpty(recordRestEntities) ? null
				: Pattern.compile(recordRestEntities, Pattern.CASE_INSENSITIVE);
		char[] password = connectOptions.getPassword("_DebugRecordPassword");
		this.debugRecordPassword = password == null ? null : new String(password);

		AbstractPhoenixProperties props = MetaDatabase.propertiesFor(factory.getDriver());
		String authMethod = null;
		// The key is read only when the options template defines it; otherwise a null method is
		// passed and the properties choose their default model.
		if (connectOptions.getTemplate().lookup("authenticationMethod") != null)
			authMethod = connectOptions.getString("authenticationMethod");
		// Without driver properties the session falls back to an authenticator of type
		// NoneAuthenticator.
		authModel = props == null ? new NoneAuthenticator() : props.getAuthenticationModel(authMethod);
	}

	/**
	 * Attaches this session through the session manager.
	 */
	private void openByAttaching() {
		// A session may be attached only once; a second attempt fails with error 9505 while
		// request is still set.
		if (request != null)
			throw getError().newError(9505);
		if (logBuilder.isLoggable(Level.FINE))
			logBuilder.startLogMessage()
					.addLogPair("ServerName", sessionOptions.getString("servername"))
					.addLogPair("SessionOptionsString", sessionOptions.toOptionsString())
					.addLogPair("ConfigOptionsString", options.toOptionsString())
					.log(Level.FINE, getClass().getName() + ".open");
		try {
			// Once request is non-null, the counter methods below stop touching this session's own
			// fields and delegate to the attached request.
			request = metadataSource.getRequestPool().attach(this);

			// use the authentication model of the attached request, if it has one
			Authenticator attachAuth = request.getAuthenticationModel();
			if (attachAuth != null)
				authModel = attachAuth;

			// This increments the attached request's counter, since the session's own counter
			// is ignored while a request is attached.
			request.incrementWebServiceCallCount(false);
		} catch (PhoenixException pe) {
			// Code 9900 is rewrapped as code 9957 carrying the original message; every other code
			// is rethrown unchanged.
			if (pe.getCode() == 9900)
				throw ExceptionFactory.newException(null, pe, 9957, new Object[] { pe.getMessage() });
			throw pe;
		}
	}

	/**
	 * Called directly by the driver when opening a new session
	 */
	public final void openInternal() {
		if (!deferAuthentication()) {
			authModel.authenticate(this);
			doHealthCheck();
		}
		if (metadataSource.getRequestPool() != null)
			openByAttaching();
		open();
	}

	/**
	 * Re-authenticates and reopens without a new health check or pool attach.
	 */
	private final void reopenInternal() {
		authModel.reauthenticate(this);
		open();
	}

	/**
	 * Close the session and release its local resources.
	 */
	public final void closeInternal() {
		// Detaching happens only when a pool exists and this session is attached; request is
		// cleared before close() runs, so close() then makes no closeSession call for it.
		if (metadataSource.getRequestPool() != null && request != null) {
			metadataSource.getRequestPool().detach(this);
			request = null;
		}
		close();

		httpCacheManager.release();

		if (httpClient != null) {
			try {
				httpClient.close();
			} catch (IOException e) {
				// A failure closing the HTTP client surfaces as error 9978 with the I/O message.
				throw ExceptionFactory.newException(9978, new Object[] { e.getMessage() });
			}
		}
	}

	@Override
	public void open() {
		if (request != null)
			request.openSession(this);
	}

	@Override
	public void close() {
		if (request != null)
			request.closeSession(this);
	}

	/**
	 * Returning true makes openInternal skip both authentication and the health check.
	 */
	public boolean deferAuthentication() {
		return false;
	}

	public URL getRESTConfigUrl() {
		return null;
	}

	/**
	 * Send a request to the configured HealthURI, if any, to prove that the
	 * connection is live.
	 */
	public void doHealthCheck() {
		HttpGet get = null;
		String healthUri = getOptions().getString("HealthURI");
		if (healthUri != null) {
			if (healthUri.matches("^https?:.*"))
				get = new HttpGet(healthUri);
			else
				try {
					URI uri = getAugmentedServiceName(healthUri, null);
					if (uri.getScheme().matches("^https?$"))
						get = new HttpGet(uri);
				} catch (URISyntaxException e) {
					throw ExceptionFactory.uriSyntaxException(e);
				}
		}
		if (get != null)
			doREST(get, RequestType.HEALTH, null, BodyType.AUTO, "healthuri");
	}

	/**
	 * Synchronized lazy creation: the client and both proxy configs are set together from
	 * HttpClientHelper, so getProxy can rely on them once httpClient is non-null.
	 */
	public synchronized CloseableHttpClient getClient() {
		if (httpClient == null) {
			HttpClientBuilder builder = HttpClientBuilder.create();
			HttpClientHelper helper = new HttpClientHelper(this.connectionSettings, this.sessionOptions);
			helper.setup(builder);
			httpClient = builder.build();
			proxyConfig = helper.getHttpRequestConfig();
			secureProxyConfig = helper.getHttpsRequestConfig();
		}
		return httpClient;
	}

	public RestResponseHandler createParseResponse(QueryResult result, UriBuilder uriBuilder) {
		return null;
	}

	/**
	 * Returns the proxy config for the request's scheme, or null when no proxy is configured or
	 * the host matches the JVM's http.nonProxyHosts list. That list is used for both HTTP and
	 * HTTPS.
	 */
	private RequestConfig getProxy(HttpRequestBase method) {
		if (httpClient == null)
			getClient(); // to initialise proxy
		RequestConfig proxy = "https".equals(method.getURI().getScheme()) ? secureProxyConfig : proxyConfig;
		if (proxy == null)
			return null;
		String nonProxyHosts = System.getProperty("http.nonProxyHosts");
		if (StringUtils.isEmpty(nonProxyHosts))
			return proxy;
		String hostname = method.getURI().getHost();
		for (String host : StringUtils.split((CharSequence) nonProxyHosts, '|'))
			switch ((host.startsWith("*") ? 1 : 0) + (host.endsWith("*") ? 2 : 0)) {
				case 0:
					if (hostname.equals(host))
						return null;
					break;
				case 1:
					// For example, the entry "*.internal" matches host "api.internal" through the
					// suffix ".internal".
					if (hostname.endsWith(host.substring(1)))
						return null;
					break;
				case 2:
					if (hostname.startsWith(host.substring(0, host.length() - 1)))
						return null;
					break;
				default:
					// With both stars, "*corp*" matches any host containing "corp"; Math.max keeps
					// a lone "*" from producing a negative end index, and since it yields the
					// empty string it matches every host.
					if (hostname.contains(host.substring(1, Math.max(1, host.length() - 1))))
						return null;
			}
		return proxy;
	}

	@Override
	public ExceptionFactory createError() {
		return new ExceptionFactory(connectionSettings.getDriver(), getLogBuilder());
	}

	@Override
	public final DriverApiBase getFactory() {
		return connectionSettings;
	}

	@Override
	public final ConnectionOptions getOptions() {
		return sessionOptions;
	}

	@Override
	public final ConnectionOptions getConfigOptions() {
		return options;
	}

	public boolean useUpperCaseIdentifiers() {
		return options.getFlag("UppercaseIdentifiers");
	}

	public final CacheHeaders getHttpCacheManager() {
		return httpCacheManager;
	}

	@Override
	public abstract String getNativeCommandText(NestedSelect query);

	@Override
	public long getTableRowCount(SqlStatement context, TableMeta table) {
		return -1;
	}

	@Override
	@SuppressWarnings("resource")
	public ResultSetReader executeReport(MetaReport mapping, ParameterDef[] parmsDisplay,
			Object[] parmsActual) {
		return null;
	}

	@Override
	public void pushSkipAndLimit(NestedSelect query, int skip, int limit) {
		query.addClause(new SkipLimit(skip, limit));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map<String, String> getDefaultQueryOptions() {
		Map<String, String> map = new HashMap<String, String>();
		Map<String, String> tmp = getOptions().getMap("DefaultQueryOptions");
		if (tmp != null)
			for (Map.Entry<String, String> entry : tmp.entrySet())
				map.put(entry.getKey() + '/' + '*', entry.getValue());
		return map;
	}

	private static final MetaReport[] emptyReportList = new MetaReport[0];

	public static final int READ_FLAG = 2;

	public static final int WRITE_FLAG = 4;

	@Override
	public MetaReport[] buildReportList() {
		return emptyReportList;
	}

	@Override
	public void loadReportParameterInfo(MetaReport report) {
	}

	@Override
	public int changeRows(RowBatch batch) {
		// Row changes are not supported by this base class and always raise error 9073.
		throw SqlErrors.error(9073);
	}

	/**
	 * Only stored and returned here; it defaults to 0 until setTypeSyntax is called.
	 */
	private int typeSyntax = 0;

	public void setTypeSyntax(int syntax) {
		typeSyntax = syntax;
	}

	public int getTypeSyntax() {
		return typeSyntax;
	}

	/**
	 * These per-session counters are used only while no request is attached; the two totals below
	 * are always kept locally.
	 */
	private int webServiceCallCount = 0;

	private long webServiceFetchCount = 0;

	private int webServiceOrderByCount = 0;

	private int webServiceSkipCount = 0;

	private int webServiceLimitCount = 0;
	private int totalWebServiceCallCount = 0;
	private int totalRestCallCount = 0;

	/**
	 * The call is counted in the session or attached request as well as in one local total; for
	 * example, with a request attached, a REST call raises the request's count and
	 * totalRestCallCount by one each.
	 */
	@Override
	public void incrementWebServiceCallCount(boolean isWebService) {
		if (request == null)
			webServiceCallCount += 1;
		else
			request.incrementWebServiceCallCount(isWebService);
		if (isWebService)
			totalWebServiceCallCount += 1;
		else
			totalRestCallCount += 1;
	}

	@Override
	public int getWebServiceCallCount() {
		if (request == null)
			return webServiceCallCount;

		return request.getWebServiceCallCount();
	}

	@Override
	public void setWebServiceCallCount(int webServiceCallCount) {
		if (request == null)
			this.webServiceCallCount = webServiceCallCount;
		else
			request.setWebServiceCallCount(webServiceCallCount);
	}

	@Override
	public int getTotalWebServiceCallCount() {
		return totalWebServiceCallCount;
	}

	@Override
	public int getTotalRestCallCount() {
		return totalRestCallCount;
	}

	@Override
	public long getWebServiceFetchCount() {
		if (request == null)
			return webServiceFetchCount;
		return request.getWebServiceFetchCount();
	}

	@Override
	public void addWebServiceFetchCount(int nSave) {
		if (request == null)
			webServiceFetchCount += nSave;
		else
			request.addWebServiceFetchCount(nSave);
	}

	@Override
	public void setWebServiceFetchCount(long nSave) {
		if (request == null)
			webServiceFetchCount = nSave;
		else
			request.setWebServiceFetchCount(nSave);
	}

	@Override
	public int getWebServiceOrderByCount() {
		if (request == null)
			return webServiceOrderByCount;

		return request.getWebServiceOrderByCount();
	}

	@Override
	public void incrementWebServiceOrderByCount() {
		if (request == null)
			webServiceOrderByCount += 1;
		else
			request.incrementWebServiceOrderByCount();
	}

	@Override
	public void decrementWebServiceOrderByCount() {
		// There is no floor, so decrementing below zero yields a negative count.
		if (request == null)
			webServiceOrderByCount -= 1;
		else
			request.decrementWebServiceOrderByCount();
	}

	@Override
	public void setWebServiceOrderByCount(int webServiceOrderByCount) {
		if (request == null)
			this.webServiceOrderByCount = webServiceOrderByCount;
		else
			request.setWebServiceOrderByCount(webServiceOrderByCount);
	}

	@Override
	public int getWebServiceSkipCount() {
		if (request == null)
			return webServiceSkipCount;

		return request.getWebServiceSkipCount();
	}

	@Override
	public void incrementWebServiceSkipCount() {
		if (request == null)
			webServiceSkipCount += 1;
		else
			request.incrementWebServiceSkipCount();
	}

	@Override
	public void decrementWebServiceSkipCount() {
		if (request == null)
			webServiceSkipCount -= 1;
		else
			request.decrementWebServiceSkipCount();
	}

	@Override
	public void setWebServiceSkipCount(int webServiceSkipCount) {
		if (request == null)
			this.webServiceSkipCount = webServiceSkipCount;
		else
			request.setWebServiceSkipCount(webServiceSkipCount);
	}

	@Override
	public int getWebServiceLimitCount() {
		if (request == null)
			return webServiceLimitCount;

		return request.getWebServiceLimitCount();
	}

	@Override
	public void incrementWebServiceLimitCount() {
		if (request == null)
			webServiceLimitCount += 1;
		else
			request.incrementWebServiceLimitCount();
	}

	@Override
	public void decrementWebServiceLimitCount() {
		if (request == null)
			webServiceLimitCount -= 1;
		else
			request.decrementWebServiceLimitCount();
	}

	@Override
	public void setWebServiceLimitCount(int webServiceLimitCount) {
		if (request == null)
			this.webServiceLimitCount = webServiceLimitCount;
		else
			request.setWebServiceLimitCount(webServiceLimitCount);
	}

	@Override
	public int getBulkMaxBatchSize(int nBatches) {
		return 0;
	}

	@Override
	public DataSource createBulkJob(DataSource.RowSetup setup) {
		return null;
	}

	@Override
	public HashMap<String, Integer> createTable(TableDefinition definition) {
		throw ErrorFactory.unsupportedCommand("CREATE TABLE");
	}

	@Override
	public HashMap<String, Integer> dropTable(TableMeta table, boolean cascade) {
		throw ErrorFactory.unsupportedCommand("DROP TABLE");
	}

	@Override
	public HashMap<String, Integer> alterAddColumn(TableMeta table, ColumnDefinition definition, int unused) {
		throw ErrorFactory.unsupportedCommand("ALTER TABLE ADD COLUMN");
	}

	@Override
	public HashMap<String, Integer> alterDropColumn(ColumnMetadata2 column) {
		throw ErrorFactory.unsupportedCommand("ALTER TABLE DROP COLUMN");
	}

	@Override
	public HashMap<String, Integer> alterAddForeignKey(TableMeta child, ColumnMetadata2 column,
			MetaColumnSet parent) {
		throw ErrorFactory.unsupportedCommand("ALTER TABLE ADD FOREIGN KEY");
	}

	@Override
	public long getServerTime() {
		return System.currentTimeMillis();
	}

	@Override
	public RowCursor getCacheDeletedRows(TableMeta unused1, QueryNode unused2, long unused3) {
		return null;
	}

	@Override
	public String getVersion() {
		return this.connectionSettings.getVersion();
	}

	@Override
	public String getInstanceName() {
		return null;
	}

	// ******************************************
	// Driver specific capabilities
	// ******************************************

	public final List<ProgressListener> getRestEvents() {
		return restEvents;
	}

	/**
	 * Splits a query string from serviceName into name/value pairs ahead of any given params, then
	 * builds the URI. For example, "items?limit=10&name=a%20b" gives path "items" with params
	 * limit=10 and name="a b". A key without '=' gets an empty value, and the caller's list is
	 * copied rather than changed.
	 */
	public final URI getAugmentedServiceName(String serviceName, List<NameValuePair> params)
			throws URISyntaxException {
		int ix = serviceName.indexOf('?');
		if (ix != -1) {
			String[] queryList = StringUtils.split((CharSequence) serviceName.substring(ix + 1), '&');
			if (params == null)
				params = new ArrayList<NameValuePair>(queryList.length);
			else
				params = new ArrayList<NameValuePair>(params);

			serviceName = serviceName.substring(0, ix);
			for (String query : queryList) {
				ix = query.indexOf('=');
				String key = ix == -1 ? query : query.substring(0, ix);
				String value = ix == -1 ? "" : query.substring(ix + 1);
				try {
					// UTF-8 is always supported by the JVM, so the empty catch only keeps the raw
					// value if decoding ever fails.
					value = URLDecoder.decode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				params.add(new BasicNameValuePair(key, value));
			}
		}

		return getAugmentedServiceNameBuilder(serviceName, params, null).build();
	}

	/**
	 * Chooses the server name and encryption for a service name, then delegates to the static
	 * overload. A Zephyr driver's base URI takes priority; if that URI is null, virtual becomes
	 * false and the scheme is no longer taken from the server name.
	 */
	public final URIBuilder getAugmentedServiceNameBuilder(CharSequence serviceName, List<NameValuePair> params,
			AbstractNativeAdapter adapter) {
		String encryptionMethod = sessionOptions.getString("encryptionMethod");
		Integer portnumber = sessionOptions.getInteger("portnumber");
		String serverName = null;
		String segments = sessionOptions.getString("ServerPath");
		boolean virtual = true;

		if (connectionSettings instanceof ZephyrDriver) {
			serverName = ((ZephyrDriver) connectionSettings).getBaseUri();
			virtual = (serverName != null);
		}

		if (serverName == null) {
			serverName = getServerName(adapter, serviceName.toString());

			// With no server name at all, the service name itself becomes the server; the empty
			// encryption method selects the "file" scheme unless the name carries its own scheme
			// prefix.
			if (serverName == null) {
				// use the service name as is, with no encryption scheme and no server path
				encryptionMethod = "";
				serverName = serviceName.toString();
				segments = null;
				serviceName = null;
			} else
				try {
					// strip off host
					serviceName = removeHostname(serviceName);
				} catch (MalformedURLException e) {
				}
		}

		// derive the encryption from the scheme of the server name
		if (virtual) {
			// A server name beginning "https:" forces SSL and one beginning "http:" forces
			// NoEncryption, overriding the encryptionMethod option.
			if (serverName.startsWith("https:"))
				encryptionMethod = "SSL";
			if (serverName.startsWith("http:"))
				encryptionMethod = "NoEncryption";
		}

		return getAugmentedServiceNameBuilder(encryptionMethod, serverName, portnumber, segments,
				serviceName, params);
	}

	/**
	 * Prefers the servername option, then the native adapter's base URI; when no adapter is
	 * passed, the meta map's adapter is used.
	 */
	protected String getServerName(AbstractNativeAdapter adapter, String serviceName) {
		String serverName = sessionOptions.getString("servername");
		if (serverName == null) {
			if (adapter == null && getMetaMap() != null)
				adapter = getMetaMap().getNativeAdapter();
			if (adapter != null)
				serverName = adapter.getBaseUri();
		}
		return serverName;
	}

	protected String removeHostname(CharSequence serviceName) throws MalformedURLException {
		URL url = new URL(serviceName.toString());
		StringBuilder path = new StringBuilder(url.getPath());
		if (url.getQuery() != null)
			path.append('?').append(url.getQuery());
		if (url.getRef() != null)
			path.append('#').append(url.getRef());
		return path.toString();
	}

	/**
	 * Builds a URIBuilder from parts: the scheme comes from encryptionMethod, a default port (443
	 * for SSL, 80 for NoEncryption) is dropped, and any other method gives "file".
	 */
	public static final URIBuilder getAugmentedServiceNameBuilder(String encryptionMethod, String serverName,
			Integer portnumber, String segments, CharSequence serviceName, List<NameValuePair> params) {
		String scheme;
		if (portnumber == null)
			portnumber = Integer.valueOf(0);
		if ("SSL".equalsIgnoreCase(encryptionMethod)) {
			scheme = "https";
			if (portnumber.intValue() == 443)
				portnumber = Integer.valueOf(0);
		} else if ("NoEncryption".equalsIgnoreCase(encryptionMethod)) {
			scheme = "http";
			if (portnumber.intValue() == 80)
				portnumber = Integer.valueOf(0);
		} else {
			scheme = "file";
		}

		if (serverName == null)
			serverName = "";

		// The "https:" and "http:" prefixes are only stripped, keeping the scheme from
		// encryptionMethod, while "file:" and "res:" also replace the scheme.
		if (serverName.length() > 0)
			if (serverName.startsWith("https:")) {
				serverName = serverName.substring(6);
			} else if (serverName.startsWith("http:")) {
				serverName = serverName.substring(5);
			} else if (serverName.startsWith("file:")) {
				serverName = serverName.substring(5);
				scheme = "file";
			} else if (serverName.startsWith("res:")) {
				serverName = serverName.substring(4);
				scheme = "res";
			}

		serverName = StringUtils.trimChar(serverName, '/');
		int ix = serverName.indexOf('/');
		if (ix > -1) {
			segments = serverName.substring(ix);
			serverName = serverName.substring(0, ix);
		}

		String path;
		if (segments == null)
			path = "/";
		else
			path = segments.startsWith("/") ? segments : ('/' + segments);

		CharSequence fullPath;
		// Joins path and service name with exactly one slash: "/api/" + "/items" and "/api" +
		// "items" both give "/api/items", "/api" + "/items" is concatenated as is, and a null
		// service name leaves the path alone.
		if (path.endsWith("/") && serviceName != null && serviceName.length() > 0 && serviceName.charAt(0) == '/')
			fullPath = path + serviceName.toString().substring(1);
		else if (serviceName == null)
			fullPath = path;
		else if (!path.endsWith("/") && (serviceName.length() == 0 || serviceName.charAt(0) != '/'))
			fullPath = path + '/' + serviceName;
		else
			fullPath = path + serviceName;

		segments = fullPath.toString();

		URIBuilder builder = new URIBuilder();
		builder.setScheme(scheme);
		builder.setHost(serverName);
		builder.setPath(segments);
		if (portnumber.intValue() > 0)
			builder.setPort(portnumber.intValue());
		if (params != null)
			builder.setParameters(params);

		// An upper-cased copy is checked for encoded '/' or '?'; only then is each path segment
		// scanned, and any segment containing either escape is URL-decoded in place.
		segments = segments.toUpperCase();
		if (segments.contains("%2F") || segments.contains("%3F")) {
			boolean urldecoded = false;
			List<String> pathSegments = builder.getPathSegments();
			ListIterator<String> it = pathSegments.listIterator();
			// The loop's update step writes the current, possibly decoded, segment back through
			// it.set; serverName is reused here as a scratch variable for the segment.
			for (; it.hasNext(); it.set(serverName)) {
				serverName = it.next();
				if (serverName != null
						&& (serverName.contains("%2F") || serverName.contains("%2f") || serverName.contains("%3F")
								|| serverName.contains("%3f")))
					try {
						serverName = URLDecoder.decode(serverName, "UTF-8");
						urldecoded = true;
					} catch (UnsupportedEncodingException unsupportedEncodingException) {
					}
			}
			// The path is replaced only when at least one segment was decoded.
			if (urldecoded)
				builder.setPathSegments(pathSegments);
		}

		return builder;
	}

	/**
	 * Each doREST overload closes the request method in finally, even when doRESTImpl throws, and
	 * treats only SELECT as a GET for the response stream. This one uses BodyType.AUTO and the
	 * session's attached request.
	 */
	public final ApiResponse doREST(HttpRequestBase method, RequestType operation, RestResponseHandler handler,
			String where) {
		try {
			return doRESTImpl(method, operation, handler, (operation == RequestType.SELECT), BodyType.AUTO, where,
					this.request);
		} finally {
			StringUtils.closeQuietly(method);
		}
	}

	public final ApiResponse doREST(HttpRequestBase method, RequestType operation, RestResponseHandler handler,
			BodyType bodyType, String where) {
		try {
			return doRESTImpl(method, operation, handler, (operation == RequestType.SELECT), bodyType, where,
					this.request);
		} finally {
			StringUtils.closeQuietly(method);
		}
	}

	/**
	 * Shortcut for a SELECT with no response handler.
	 */
	public final ApiResponse doREST(HttpGet method, BodyType bodyType, String where) {
		try {
			return doRESTImpl(method, RequestType.SELECT, null, true, bodyType, where, this.request);
		} finally {
			StringUtils.closeQuietly(method);
		}
	}

	/**
	 * Lets the caller pass a PhoenixRequest other than the session's own, whose HTTP context and
	 * timestamp are then used.
	 */
	public final ApiResponse doREST(HttpRequestBase method, RequestType operation, RestResponseHandler handler,
			BodyType bodyType, String where, PhoenixRequest request) {
		try {
			return doRESTImpl(method, operation, handler, (operation == RequestType.SELECT), bodyType, where, request);
		} finally {
			StringUtils.closeQuietly(method);
		}
	}

	public final void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
	}

	/**
	 * Generated lazily as a random UUID when none was set, then reused so record and playback
	 * entries share one index.
	 */
	private String getConnectionId() {
		if (StringUtils.isEmpty(connectionId))
			connectionId = UUID.randomUUID().toString();
		return connectionId;
	}

	public void setJITLoggerName(String jitLoggerName) {
		this.jitLoggerName = jitLoggerName;
	}

	public String getJITLoggerName() {
		return jitLoggerName;
	}

	/**
	 * Sends one logical request, with retries, and returns the final ApiResponse, or throws.
	 * Failures are mapped to PhoenixException through logAndReportFailure, handleHttpException or
	 * reportRetryFailure.
	 */
	private final ApiResponse doRESTImpl(HttpRequestBase method, RequestType operation, RestResponseHandler handler,
			boolean isGet, BodyType bodyType, String where, PhoenixRequest request) {
		// The auth timestamp is captured before sending so that openOrReopen can tell whether
		// another call has already refreshed authentication.
		long ts = (request == null) ? this.authTimestamp : request.getTimestamp();
		// NOAUTH requests are sent without the authenticator's headers.
		if (operation != RequestType.NOAUTH)
			this.authModel.setHttpHeaders(this, method, operation.getHttpMethod());
		adjustHttpMethod(method, operation.getHttpMethod());

		// Playback overrides the URI's own scheme, so even network URIs are answered from the
		// recording.
		UriScheme typeOfURI = (this.debugPlaybackFile == null) ? UriScheme.fromUri(method.getURI()) : UriScheme.PLAYBACK;

		// When the catalog supports flag 256, local URIs are refused with error 9612 unless the
		// operation is API and cloud persistence is off.
		if (typeOfURI.isLocal() && this.metadataSource.getCatalog() != null
				&& this.metadataSource.getCatalog().supportsFlag(256)
				&& (isCloudDbPersistenceEnabled() || operation != RequestType.API)) {
			IOException cause = new IOException(method.getURI().toASCIIString());
			throw ExceptionFactory.newException(this.logBuilder, cause, 9612);
		}
		CloseableHttpResponse response = null;
		ProgressListener progressListener = null;
		LogBuilder logBuilder = getLogBuilder();
		ExceptionFactory error = getError();

		int count = 0;
		// LOGIN always allows exactly one retry; other operations use WSRetryCount.
		int retries = (operation == RequestType.LOGIN) ? 1
				: this.sessionOptions.getInteger("WSRetryCount").intValue();
		// Total wait budget in ms: with WSRetryCount 3 and WSTimeout 30 it is 4 × 30 × 1000 =
		// 120000; a WSTimeout of 0 gives Integer.MAX_VALUE ms, about 24.8 days.
		long timeout = (retries + 1) * this.sessionOptions.getInteger("WSTimeout").intValue() * 1000L;
		long start = System.currentTimeMillis();
		long maxWaitTime = start + ((timeout == 0L) ? Integer.MAX_VALUE : timeout);
		long endTime = 0L;
		int attemptCount = 0;
		long requestTime = start;
		boolean retry = true;
		boolean resetAuth = false;
		CachedResponseStream responseStream = new CachedResponseStream(isGet,
				(this.restEvents == null));

		// WSCompressData 1 sends an empty Accept-Encoding; otherwise gzip, x-gzip and deflate are
		// offered unless the caller already set the header.
		if (this.sessionOptions.getInteger("WSCompressData").intValue() == 1) {
			method.setHeader("Accept-Encoding", "");
		} else if (!method.containsHeader("Accept-Encoding")) {
			method.setHeader("Accept-Encoding", "gzip,x-gzip,deflate");
		}
		// A caller-supplied User-Agent is kept; applyUserAgent runs only when none is present.
		if (method.getFirstHeader("User-Agent") == null)
			applyUserAgent(method);
		IOException savedError = null;
		ApiResponse priorResponse = null;
		// Each attempt sends the request and then decides from the configured REST
		// action whether to succeed, fail, reset or re-authenticate the connection,
		// or to sleep and retry.
		for (int attempt = 0; attempt <= retries && retry; attempt++) {
			// Per-attempt state is reset here, while retries, retry and resetAuth carry over
			// between attempts.
			response = null;
			priorResponse = null;
			savedError = null;
			count = 0;
			SqlSession currentStmt = getOwnerContext().getOwnerSession();
			// The current statement's alias labels debug entries and progress events; without a
			// statement, "--" plus where is used instead.
			String location = (currentStmt == null) ? ("--" + where) : currentStmt.getCurrentAlias();
			boolean cache = false;
			boolean unmodified = false;
			try {
				if (logBuilder.isLoggable(Level.FINE)) {
					logBuilder.startLogMessage();
					logRequest(logBuilder, operation, method);
					logBuilder.log(Level.FINE, where);
				}
				IOException ioException = null;
				try {
					try {
						requestTime = System.currentTimeMillis();
						switch (typeOfURI) {
							case FILE: {
								// Local endpoints are read-only: checkEndpointWritability throws
								// for DML and authentication operations.
								checkEndpointWritability(method, operation);
								String instream = method.getURI().getSchemeSpecificPart();
								response = new LocalResponse(responseStream, typeOfURI, this, instream, bodyType);
								break;
							}
							case RES: {
								checkEndpointWritability(method, operation);
								// Slashes are trimmed from res: paths, so "res:/a/b.json" becomes
								// the resource name "a/b.json".
								String instream = StringUtils.trimChar(method.getURI().getSchemeSpecificPart(), '/');
								response = new LocalResponse(responseStream, typeOfURI, this, instream, bodyType);
								break;
							}
							case DATA:
							case JAR:
								checkEndpointWritability(method, operation);
								response = new LocalResponse(responseStream, typeOfURI, this, method.getURI().toString(),
										bodyType);
								break;
							case PLAYBACK: {
								// The recorded entry is located from the connection id, so
								// playback needs the same id as the recording session.
								int index = ZipRecorder.indexFor(getConnectionId());
								File recording = ZipRecorder.fileFor(this.debugPlaybackFile, index);
								response = new LocalResponse(method, responseStream, recording);
								break;
							}
							default: {
								// use a cached response where it is still valid, else send a network request
								ApiResponse cached = httpCacheManager.lookup(method);
								if (cached != null) {
									if (handler != null)
										handler.setBuffer(cached);
									if (httpCacheManager.isCacheOnly()) {
										unmodified = true;
										return cached;
									}
									if (cached.getEtag() == null && !cached.isExpired(requestTime)) {
										unmodified = true;
										return cached;
									}
								}

								// Add HTTP proxy
								RequestConfig proxy = getProxy(method);
								if (proxy != null)
									method.setConfig(proxy);

								boolean conditional = false;
								// A cached entry with an ETag turns the request into a conditional
								// GET through If-None-Match.
								if (cached != null && cached.getEtag() != null) {
									conditional = true;
									method.setHeader("If-None-Match", cached.getEtag());
								}
								HttpContext httpContext = (request == null) ? null : request.getHttpContext();
								response = getClient().execute(method, responseStream, httpContext);
								// A 304 reply to a conditional GET returns the cached response
								// after recording the exchange.
								if (conditional && response.getStatusLine().getStatusCode() == 304) {
									writeDebugRecordEntry(method, operation, location, requestTime, response,
											responseStream);
									unmodified = true;
									return cached;
								}
								// Only network responses are marked for caching; local, resource
								// and playback responses are never stored.
								cache = true;
								break;
							}
						}
						// Exchanges are not re-recorded during playback.
						if (this.debugPlaybackFile == null)
							writeDebugRecordEntry(method, operation, location, requestTime, response,
									responseStream);
					} catch (ConnectException e) {
						ioException = e;
					} catch (NoHttpResponseException e) {
						ioException = e;
					} catch (IOException e) {
						ioException = e;
						if (this.sessionOptions.isEnabled("RetryExceptions"))
							throw e;
					}
				} finally {
					// Runs for every attempt, including cache hits and failures, and counts each
					// one as a non-web-service call.
					incrementWebServiceCallCount(false);
					endTime = System.currentTimeMillis();
					int totalTime = (int) (endTime - requestTime);
					if (this.restEvents != null) {
						int totalCount = -1;
						int start2 = 0;
						int limit = 1;
						// For non-cursor sources the event records the handler's position and
						// limit; without a handler the limit is 0.
						if (handler != null) {
							totalCount = handler.getSource().getTotalCount();
							if (!handler.getSource().isForCursor()) {
								start2 = handler.getResult().getPosition();
								limit = handler.getResult().getLimit();
							}
						} else {
							limit = 0;
						}
						progressListener = new ProgressListener(location, method, response, totalTime, start,
								endTime, start2, limit, totalCount, unmodified);
						if (ioException != null)
							progressListener.setError(ioException);
						synchronized (this.restEvents) {
							this.restEvents.add(progressListener);
						}
					}
				}
				if (logBuilder.isLoggable(Level.FINE)) {
					logBuilder.startLogMessage();
					logResponse(logBuilder, operation, response, ioException);
					logBuilder.log(Level.FINE, where);
				}

				try {
					if (response != null) {
						// The elapsed time stored in the response runs from the first attempt's
						// start, not from this attempt's.
						priorResponse = new ApiResponse(this, method, response, responseStream, endTime - start,
								bodyType);
						// HEALTH responses are never stored, so each health check reaches the
						// server.
						if (cache && operation != RequestType.HEALTH)
							httpCacheManager.store(operation, method, priorResponse);
						if (progressListener != null) {
							progressListener.setEtag(priorResponse.getResolvedMode());
							progressListener.setSize(priorResponse.getSize());
							// The base64 body is kept only for URLs that fully match
							// RecordRESTEntities.
							if (recordRestEntity(progressListener.getUrl()))
								progressListener.setBody(StringUtils.encodeBase64(responseStream.getBytes(-1)));
						}
					}
				} catch (ConnectException e) {
					ioException = e;
				} catch (NoHttpResponseException e) {
					ioException = e;
				} catch (IOException e) {
					// Any other I/O error while building the response is logged and thrown by
					// handleHttpException.
					handleHttpException(method.getURI().toString(), e, endTime - requestTime);
					throw getError().socketIoException(e, "I/O Error in mapping response",
							"[uri=" + method.getURI().toString() + ']', false);
				}

				if (handler != null && priorResponse != null)
					handler.setBuffer(priorResponse);

				// An action map from the native adapter, chosen per method, takes priority over
				// the driver's default map.
				Map actionMap = null;
				if (getMetaMap() != null) {
					AbstractNativeAdapter mapadapter = getMetaMap().getNativeAdapter();
					if (mapadapter != null)
						actionMap = mapadapter.getConfigRESTActionMap(this, method);
				}
				if (actionMap == null)
					actionMap = this.connectionSettings.getDriverRESTActionMap();

				// priorResponse is null after an I/O error, so the action is then chosen without a
				// response.
				RestAction action = this.connectionSettings.getRestAction(actionMap, operation.getHttpMethod(),
						priorResponse);

				long retryDelay = -1L;
				retry = false;

				FetchState status = action.getFetchState();

				// LOGIN and HEALTH requests cannot trigger re-authentication; such a result fails
				// instead.
				if ((operation == RequestType.LOGIN || operation == RequestType.HEALTH)
						&& status == FetchState.REAUTHENTICATE)
					status = FetchState.FAIL;

				// With RetryExceptions enabled, a held I/O error that would otherwise be retried
				// fails at once.
				if (ioException != null && status.isRetryable() && this.sessionOptions.isEnabled("RetryExceptions"))
					status = FetchState.FAIL;

				// GOODBYE is treated as OK whatever the server replies, so closing never throws
				// here.
				if (operation == RequestType.GOODBYE)
					status = FetchState.OK;

				int rc = 0;
				switch (status) {
					case OK:
						// Setting retries to 0 ends the loop after this attempt.
						retries = 0;
						if (handler != null)
							handler.setListener(progressListener);
						break;
					case ZERO_ROWS:
						// The response is marked consumed so that no rows are read from it, and
						// the listener is told 0 rows.
						priorResponse.markConsumed();
						retries = 0;
						if (progressListener != null)
							progressListener.onProgress(0);
						break;
					case RETRY_AWS:
						// 100 ms * 2^attempt, capped at five minutes
						retry = true;
						// For example, attempt 0 waits 100 ms, attempt 3 waits 800 ms, and attempt
						// 12 (409600 ms) is capped at 300000.
						retryDelay = (long) (100.0D * Math.pow(2.0D, attempt));
						if (retryDelay > 300000L)
							retryDelay = 300000L;
						break;
					case RETRY_GOOGLE:
						// (2^attempt + random) * 1000 ms
						retry = true;
						// For example, attempt 2 waits between 4000 and 5000 ms; only maxWaitTime
						// limits it.
						retryDelay = (long) (1000.0D * (Math.pow(2.0D, attempt) + Math.random()));
						break;
					case RETRY_AFTER:
						retry = true;
						// Uses the delay reported by the response, or 1 ms when no response
						// arrived.
						retryDelay = (priorResponse == null) ? 1L : priorResponse.getRetryDelay();
						break;
					case RETRY_FIXED:
						retry = true;
						// Uses the adapter's fixed delay, or 1000 ms without a native adapter.
						retryDelay = (getMetaMap() == null || getMetaMap().getNativeAdapter() == null) ? 1000L
								: getMetaMap().getNativeAdapter().getFixedRetryDelay();
						break;
					case RETRY_ONCE:
						// On the first attempt retries is forced to 1, so exactly one more attempt
						// is made; a second RETRY_ONCE fails.
						if (attempt == 0) {
							retries = 1;
							retry = true;
							retryDelay = (priorResponse == null) ? 1L : priorResponse.getRetryDelay();
						} else {
							throw logAndReportFailure(operation, action, priorResponse, null, method, where, (handler != null
									&& handler.getSource().isForCursor()));
						}
						break;
					case REAUTHENTICATE:
						// resetAuth allows one re-authentication per call; a second REAUTHENTICATE
						// fails instead of looping.
						if (resetAuth)
							throw logAndReportFailure(operation, action, priorResponse, null, method, where, (handler != null
									&& handler.getSource().isForCursor()));
						resetAuth = true;
						openOrReopen(ts, true);
						if (operation == RequestType.LOGIN) {
							retry = false;
						} else {
							// Headers are refreshed on the same method object before it is resent,
							// and a call configured with zero retries still gets one retry.
							this.authModel.examineHttpResponse(response, operation.getHttpMethod());
							if (operation != RequestType.NOAUTH)
								this.authModel.setHttpHeaders(this, method, operation.getHttpMethod());
							adjustHttpMethod(method, operation.getHttpMethod());
							retry = true;
							if (attempt == 0 && retries == 0)
								retries = 1;
						}
						break;
					case RESET:
						// Unlike REAUTHENTICATE, RESET runs a full authenticate plus health check
						// and has no once-only guard, so repeats are bounded only by retries and
						// maxWaitTime.
						openOrReopen(ts, false);
						if (operation == RequestType.LOGIN) {
							retry = false;
							break;
						}
						if (operation != RequestType.NOAUTH)
							this.authModel.setHttpHeaders(this, method, operation.getHttpMethod());
						adjustHttpMethod(method, operation.getHttpMethod());
						retry = true;
						break;
					case FAIL:
					default:
						if (ioException != null && !(ioException instanceof IOException))
							ioException = new IOException(ioException);
						throw logAndReportFailure(operation, action, priorResponse, ioException, method, where, (handler != null
								&& handler.getSource().isForCursor()));
				}
				if (retry) {
					// A retry fails once the wait budget is spent; otherwise the delay is clipped
					// to what remains, so with 2000 ms left a 5000 ms delay sleeps only 2000 ms.
					if (System.currentTimeMillis() > maxWaitTime)
						throw error.restResponseError(null, "No valid response from " + method.getURI().toString()
								+ " after maximum retries and maximum wait time has been exceeded.");
					if (retryDelay > 0L) {
						long time = System.currentTimeMillis();
						if (time + retryDelay > maxWaitTime)
							retryDelay = Math.max(0L, maxWaitTime - time);
					}
					if (retryDelay > 0L)
						try {
							Thread.sleep(retryDelay);
						} catch (InterruptedException e) {
							// The interrupt flag is restored before the call is aborted, so
							// callers up the stack can still see it.
							Thread.currentThread().interrupt();
							throw error.restResponseError(null, "No valid response from " + method.getURI().toString()
									+ " and retry has been aborted.");
						}
					// Before the next attempt, the finally block examines and closes this
					// attempt's response.
					continue;
				}
				// The handler runs only when the action map itself said OK, so a GOODBYE forced to
				// OK does not invoke it.
				if (action.getFetchState() == FetchState.OK && handler != null) {
					rc = handler.handleResponse(this, response);
					if (progressListener != null)
						progressListener.onProgress(rc);
				}

				// Rows count toward the fetch total only for SELECT operations.
				if (rc > 0 && operation == RequestType.SELECT)
					addWebServiceFetchCount(rc);
				return priorResponse;
			} catch (ConnectException e) {
				savedError = e;
				retry = true;
			} catch (NoHttpResponseException e) {
				savedError = e;
				retry = true;
			} catch (SocketTimeoutException e) {
				savedError = e;
				retry = true;
			} catch (IOException e) {
				savedError = e;
				retry = false;
			} finally {
				// The authenticator sees every attempt's response, including null. The session
				// hook runs only when this attempt saved no I/O error.
				this.authModel.examineHttpResponse(response, operation.getHttpMethod());
				if (savedError == null)
					examineHttpResponse(response, operation.getHttpMethod());
				StringUtils.closeQuietly(response);
			}
		}
		// handleHttpException always throws for an I/O error of the last attempt, so the
		// retry-failure error is reached only when that attempt saved none.
		if (savedError != null)
			handleHttpException(method.getURI().toString(), savedError, endTime - requestTime);
		// Reached when the loop ends without returning, for example when retries run out on
		// retryable states.
		throw reportRetryFailure(method, priorResponse);
	}

	/**
	 * Allows every other operation on local endpoints; DML and authentication operations raise
	 * error 9600 naming the endpoint type, operation, transport (taken as "file" when the URI has
	 * no scheme) and URI.
	 */
	private void checkEndpointWritability(HttpRequestBase method, RequestType operation) {
		String transport = method.getURI().getScheme();
		if (transport == null)
			transport = "file";
		String endpointType;
		switch (operation) {
			case DELETE:
			case INSERT:
			case UPDATE:
				endpointType = "DML";
				break;
			case GOODBYE:
			case LOGIN:
				endpointType = "Authentication";
				break;
			default:
				return;
		}
		throw ExceptionFactory.newException(9600,
				new Object[] { endpointType, operation.name(), transport, method.getURI().toString() });
	}

	private long authTimestamp = 0L;

	/**
	 * Synchronized so that concurrent failures re-authenticate only once: a caller whose captured
	 * ts no longer matches the current timestamp skips authentication. It still reopens the
	 * attached request and advances the timestamp.
	 */
	private synchronized void openOrReopen(long ts, boolean isReauth) {
		long oTS = (this.request == null) ? this.authTimestamp : this.request.getTimestamp();
		if (ts == oTS) {
			if (isReauth) {
				this.authModel.reauthenticate(this);
			} else {
				// A reset performs a full authenticate and health check, while re-authentication
				// calls reauthenticate only.
				this.authModel.authenticate(this);
				doHealthCheck();
			}
		}
		if (this.request == null) {
			this.authTimestamp = System.currentTimeMillis();
		} else {
			this.request.openSession(this);
			this.authTimestamp = this.request.getNextTimestamp();
		}
	}

	/**
	 * Builds its message from the request URI alone; subclasses may override it to use the last
	 * response.
	 */
	public PhoenixException reportRetryFailure(HttpRequestBase method, ApiResponse lastResponse) {
		return getError().restResponseError(null, "No valid response from " + method.getURI().toString()
				+ " after maximum retries has been exceeded.");
	}

	/**
	 * Builds an I/O failure when no response exists, or else an HTTP failure, and logs the details
	 * at CONFIG level. The forCursor flag is logged under the key "identity".
	 */
	private PhoenixException logAndReportFailure(RequestType action, RestAction errorAction, ApiResponse response,
			IOException ioe, HttpRequestBase method, String where, boolean forCursor) {
		PhoenixException pe;
		if (response == null)
			pe = reportIoFailure(errorAction, ioe);
		else
			pe = reportHttpFailure(action, errorAction, response, method, where, forCursor);
		LogBuilder logBuilder = getLogBuilder();
		if (logBuilder.isLoggable(Level.CONFIG)) {
			logBuilder.startLogMessage();
			logBuilder.addLogPair("operation", action.toString());
			logBuilder.addLogPair("action", errorAction.toString());
			logBuilder.addLogPair("method", method.getMethod());
			logBuilder.addLogPair("uri", method.getURI().toString());
			logBuilder.addLogPair("identity", forCursor);
			if (response == null) {
				logBuilder.addLogPair("error", (ioe == null) ? "Exception" : ioe.getClass().getSimpleName());
			} else {
				logBuilder.addLogPair("status", Integer.valueOf(response.getStatusCode()));
			}
			if (where != null)
				logBuilder.addLogPair("location", where);
			logBuilder.addLogPair("exception", pe.getMessage());
			logBuilder.log(Level.CONFIG, "doREST");
		}
		return pe;
	}

	private void logRequest(LogBuilder logBuilder, RequestType operation, HttpRequestBase method) {
		logBuilder.addLogPair("Operation", operation.toString());
		// The URL is passed through sanitizeURL and header values through logHeaders, so
		// credentials do not reach the log.
		logBuilder.addLogPair(method.getMethod(), sanitizeURL(method.getURI().toString()));
		logHeaders(logBuilder, method.getAllHeaders());
	}

	private void logResponse(LogBuilder logBuilder, RequestType operation, HttpResponse response, Exception e) {
		logBuilder.addLogPair("Operation", operation.toString());
		if (response == null) {
			if (e != null)
				logBuilder.addLogPair(e.getClass().getName(), e.getMessage());
		} else {
			StatusLine status = response.getStatusLine();
			logBuilder.addSection("StatusLine");
			logBuilder.addLogPair("status", Integer.valueOf(status.getStatusCode()));
			logBuilder.addLogPair("reason", status.getReasonPhrase());
			logBuilder.addLogPair("protocol", status.getProtocolVersion().toString());
			logBuilder.endSection();
			logHeaders(logBuilder, response.getAllHeaders());
		}
	}

	/**
	 * Writes nothing for an empty header array. Authorization values keep only their scheme word,
	 * so "Bearer abc" is logged as "Bearer XXXXXXXXXX" and an unknown scheme as "XXXXXXXXXX".
	 */
	private void logHeaders(LogBuilder logBuilder, Header[] headers) {
		if (headers.length == 0)
			return;
		logBuilder.addSection("Headers");
		for (Header header : headers) {
			String name = header.getName();
			String value = header.getValue();
			if (value == null) {
				logBuilder.addText("[", name, "]");
			} else {
				if (isAuthorizationHeader(name))
					switch (value.split(" ")[0].toLowerCase()) {
						case "basic":
							value = "Basic XXXXXXXXXX";
							break;
						case "bearer":
							value = "Bearer XXXXXXXXXX";
							break;
						default:
							value = "XXXXXXXXXX";
							break;
					}
				logBuilder.addLogPair(name, value);
			}
		}
		logBuilder.endSection();
	}

	public static String sanitizeURL(String url) {
		int ix = url.indexOf('?');
		if (ix == -1)
			return url;
		String query = url.substring(ix + 1);
		String[] split = query.split("&");
		StringBuilder newQueryString = new StringBuilder(url.length());
		for (String p : split) {
			if (newQueryString.length() == 0) {
				// The first parameter also copies the URL up to and including '?', so the rebuilt
				// string keeps its base.
				newQueryString.append(url, 0, ix + 1);
			} else {
				newQueryString.append('&');
			}
			String[] split2 = p.split("=", 2);
			String key = split2[0];
			if (isAuthorizationHeader(key)) {
				newQueryString.append(key).append("=XXXXXXXXXX");
				continue;
			}
			newQueryString.append(p);
		}

		return newQueryString.toString();
	}

	public static boolean isAuthorizationHeader(String key) {
		// Matches "authorization" exactly, or any name starting with "x-amz-", ignoring case in
		// both.
		return ("authorization".equalsIgnoreCase(key) || startsWithIgnoreCase(key, "x-amz-"));
	}

	/**
	 * Compares each character upper-cased and then lower-cased, as String.regionMatches does when
	 * ignoring case; a prefix longer than the value never matches.
	 */
	public static boolean startsWithIgnoreCase(String value, String prefix) {
		int len = prefix.length();
		if (len > value.length())
			return false;
		for (int i = 0; i < len; i++) {
			char v = value.charAt(i);
			char p = prefix.charAt(i);
			if (v != p) {
				char vu = Character.toUpperCase(v);
				char pu = Character.toUpperCase(p);
				if (vu != pu && Character.toLowerCase(vu) != Character.toLowerCase(pu))
					return false;
			}
		}
		return true;
	}

	/**
	 * Logs the full stack trace of e and then always throws for a non-null e; a null e is only
	 * logged at FINE.
	 */
	public void handleHttpException(String method, Exception e, long responseTime) {
		String traceText = "";
		if (e != null) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(stringWriter);
			e.printStackTrace(writer);
			writer.flush();
			traceText = "[exception=" + stringWriter.toString() + ']';
		}

		Level logLevel = (e == null) ? Level.FINE : Level.CONFIG;
		if (getLogBuilder().isLoggable(logLevel))
			getLogBuilder().startLogMessage().addLogPair("uri", method).addLogPair("e", traceText)
					.addLogPair("duration", Long.valueOf(responseTime))
					.log(logLevel, "PhoenixSession.doREST");
		// Catch broken server responses early and throw a specific error
		if (e instanceof JsonMappingException || e instanceof JsonParseException || e instanceof IllegalStateException)
			throw getError().restResponseError(e, method);
		if (e instanceof IOException)
			throw getError().socketIoException((IOException) e, e.getMessage(),
					"[uri=" + method + ']', false);
		if (e != null)
			throw getError().restGeneralError(e);
	}

	public PhoenixException reportHttpFailure(RequestType action, RestAction errorAction, ApiResponse response,
			HttpRequestBase method, String where, boolean forCursor) {
		// The message comes from the REST action's formatting of the response.
		String msg = errorAction.formatMessage(response);
		return getError().restHttpError(method, response, msg);
	}

	private PhoenixException reportIoFailure(RestAction errorAction, IOException ioe) {
		String msg = errorAction.formatMessage(null);
		// Falls back to the exception's own message when the action supplies none.
		return ExceptionFactory.ioException(ioe, (msg == null) ? ioe.getMessage() : msg);
	}

	/**
	 * Sets the default User-Agent header. Override as appropriate
	 */
	public void applyUserAgent(HttpRequestBase method) {
		// Called only when the request has no User-Agent header yet.
		method.setHeader("User-Agent", "Sample Vendor " + this.connectionSettings.getDriver() + " Driver");
	}

	/**
	 * Default is to not change anything. Override if request type is not always
	 * sensible for particular services
	 */
	public void adjustHttpMethod(HttpRequestBase method, RequestType operation) {
	}

	/**
	 * Called from each attempt's finally block only when that attempt saved no I/O error; response
	 * may be null.
	 */
	public void examineHttpResponse(CloseableHttpResponse response, RequestType method) {
	}

	public PhoenixRequest getRequest() {
		return request;
	}

	public Authenticator getAuthenticationModel() {
		return authModel;
	}

	@Override
	public String buildStringFromPattern(String[] patterns) {
		AbstractNativeAdapter adapter = (getMetaMap() == null) ? null
				: getMetaMap().getNativeAdapter();
		// Adapter connection properties fill pattern keys only when their value is a String; other
		// values resolve as null.
		return this.sessionOptions.resolvePattern(patterns, adapter == null ? null : k -> adapter.getConnectionProperty(k) instanceof String ? (String) adapter.getConnectionProperty(k) : null);
	}

	public String buildStringFromOption(String key) {
		AbstractNativeAdapter adapter = (getMetaMap() == null) ? null
				: getMetaMap().getNativeAdapter();
		return this.sessionOptions.resolveOption(key, adapter == null ? null : k -> adapter.getConnectionProperty(k) instanceof String ? (String) adapter.getConnectionProperty(k) : null);
	}

	/**
	 * Support for non-SQL entry
	 */

	public AbstractQueryVisitor getPathSelector() {
		return null;
	}

	public boolean isCloudDbPersistenceEnabled() {
		// Cloud persistence is on only when a catalog exists and its URL type is S_JDBC.
		Catalog catalog = this.metadataSource.getCatalog();
		return (catalog != null && catalog.getUrlType() == DatabaseURLType.S_JDBC);
	}

	public FilePersistence getFilePersistence() {
		return this.metadataSource.getCatalog().getStore();
	}

	/**
	 * Only writes when DebugRecord is set. The entry index comes from the connection id; a
	 * directory gets a plain entry and a file gets one encrypted with the _DebugRecordPassword
	 * value.
	 */
	private void writeDebugRecordEntry(HttpRequestBase method, RequestType operation, String where, long requestTime,
									   CloseableHttpResponse response, CachedResponseStream responseStream) throws IOException {
		if (this.debugRecordFile == null)
			return;
		String key = getConnectionId();
		int i = ZipRecorder.indexFor(key);
		ByteBuilder recording = ZipRecorder.createEntry(key, operation, requestTime, where, method, response,
				(this.restEvents == null) ? true : false, responseStream, this.connectionSettings);
		if (this.debugRecordFile.isDirectory())
			ZipRecorder.writeEntry(this.debugRecordFile, i, recording);
		else
			ZipRecorder.writeEncryptedEntry(this.debugRecordFile, this.debugRecordPassword, i, recording);
	}

	/**
	 * URL retrieval methods.
	 */
	public URL getResourceURL(String path) {
		return getResourceURL(this.connectionSettings, this.logBuilder, path);
	}

	public InputStream getResourceStream(String path) {
		return getResourceStream(this.connectionSettings, this.logBuilder, path);
	}

	/**
	 * Resolves a resource by trying the driver's class, then the thread's context class loader,
	 * then this class. Missing settings or a missing logger are taken from the current SqlSession
	 * when one exists.
	 */
	public static URL getResourceURL(FactoryAPI connectionSettings, LoggerAPI logBuilder, String path) {
		if (connectionSettings == null || logBuilder == null) {
			SqlSession currentStmt = SqlSession.current();
			if (currentStmt != null) {
				if (connectionSettings == null)
					connectionSettings = (DriverApiBase) currentStmt.resultStore.getResultSetAt(0).getFactory();
				if (logBuilder == null)
					logBuilder = currentStmt.getLogBuilder();
			}
		}
		if (StringUtils.isEmpty(path))
			return null;

		// cleanName gives the path a single leading slash, which makes the class-based lookups
		// resolve from the class path root.
		path = cleanName(path);
		URL url = null;
		Class<?> context = null;
		if (connectionSettings != null)
			context = MetaDatabase.driverClassFor(connectionSettings.getDriver());
		if (context != null) {
			url = context.getResource(path);
			if (logBuilder != null && logBuilder.isFineLoggable()) {
				logBuilder.startLogMessage().addLogPair("context", context.toString())
						.addLogPair("loader", context.getClassLoader().toString()).addLogPair("name", path);
				if (url != null)
					logBuilder.addLogPair("url", url.toString());
				logBuilder.log(Level.FINE, "PhoenixSession.getResourceURL");
			}
		}
		if (url == null) {
			url = Thread.currentThread().getContextClassLoader().getResource(path);
			if (logBuilder != null && logBuilder.isFineLoggable()) {
				logBuilder.startLogMessage().addLogPair("context", "<current thread>")
						.addLogPair("loader", Thread.currentThread().getContextClassLoader().toString())
						.addLogPair("name", path);
				if (url != null)
					logBuilder.addLogPair("url", url.toString());
				logBuilder.log(Level.FINE, "PhoenixSession.getResourceURL");
			}
			if (url == null) {
				url = RestSession.class.getResource(path);
				if (logBuilder != null && logBuilder.isFineLoggable()) {
					logBuilder.startLogMessage().addLogPair("context", RestSession.class.toString())
							.addLogPair("loader", RestSession.class.getClassLoader().toString())
							.addLogPair("name", path);
					if (url != null)
						logBuilder.addLogPair("url", url.toString());
					logBuilder.log(Level.FINE, "PhoenixSession.getResourceURL");
				}
			}
		}
		return url;
	}

	/**
	 * Follows the same lookup order as getResourceURL but returns an open stream, which the caller
	 * must close; null when no loader finds the path.
	 */
	public static InputStream getResourceStream(DriverApiBase connectionSettings, LogBuilder logBuilder, String path) {
		InputStream is = null;
		if (StringUtils.isEmpty(path))
			return null;

		path = cleanName(path);

		if (connectionSettings == null || logBuilder == null) {
			SqlSession currentStmt = SqlSession.current();
			if (currentStmt != null) {
				if (connectionSettings == null)
					connectionSettings = (DriverApiBase) currentStmt.resultStore.getResultSetAt(0).getFactory();
				if (logBuilder == null)
					logBuilder = currentStmt.getLogBuilder();
			}
		}
		Class<?> context = null;
		if (connectionSettings != null)
			context = MetaDatabase.driverClassFor(connectionSettings.getDriver());
		if (context != null) {
			is = context.getResourceAsStream(path);
			logResourceStream(logBuilder, context, context.getClassLoader(), path, is);
		}
		if (is == null) {
			is = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
			logResourceStream(logBuilder, null, Thread.currentThread().getContextClassLoader(), path, is);
			if (is == null) {
				is = RestSession.class.getResourceAsStream(path);
				logResourceStream(logBuilder, RestSession.class, RestSession.class.getClassLoader(), path, is);
			}
		}
		return is;
	}

	private static void logResourceStream(LogBuilder logBuilder, Class<?> context, ClassLoader loader, String path,
										  InputStream is) {
		if (logBuilder != null && logBuilder.isFineLoggable()) {
			logBuilder.startLogMessage().addLogPair("context", (context == null) ? "<current thread>" : context.getName())
					.addLogPair("loader", loader.toString()).addLogPair("name", path);
			if (is != null)
				logBuilder.addLogPair("is", String.format("%s@%d", is.getClass().getName(), Integer.valueOf(is.hashCode())));
			logBuilder.log(Level.FINE, "PhoenixSession.getResourceStream");
		}
	}

	public boolean recordRestEntity(String entity) {
		// Uses matches(), so the pattern must cover the whole URL, not just part of it.
		return (this.recordEntityPattern != null && this.recordEntityPattern.matcher(entity).matches());
	}

	/**
	 * Converts a name into a rooted, slash-separated path: "res:\\conf\\a.json" becomes
	 * "/conf/a.json" and "" becomes "/". The array has len + 1 slots because at most len
	 * characters follow the added slash.
	 */
	private static String cleanName(String name) {
		int i = 0;
		int len = name.length();
		char[] clean = new char[len + 1];
		clean[i++] = '/';
		int j = name.startsWith("res:") ? 4 : 0;
		while (j < len && (name.charAt(j) == '/' || name.charAt(j) == '\\'))
			j++;
		while (j < len) {
			char ch = name.charAt(j++);
			clean[i++] = (ch == '\\') ? '/' : ch;
		}
		return new String(clean, 0, i);
	}

	/**
	 * Support for active row, and/or bulk data retrieval.
	 */
	public void setUseDataPage(boolean setting) {
		this.useDataPage = setting;
	}

	public boolean getUseDataPage() {
		return this.useDataPage;
	}

	@Override
	public void setDataPage(ChangeTracker pager) {
		// The previous tracker is committed when a different one, or null, replaces it; setting
		// the same tracker again does nothing.
		if (this.dataPage != null && this.dataPage != pager)
			this.dataPage.commit();
		this.dataPage = pager;
	}

	@Override
	public ChangeTracker getDataPage() {
		return this.dataPage;
	}

	public boolean needNativeMetadataRefresh(String method) {
		return false;
	}

	public void loadDynamicNativeMetaData() {
	}

	public ByteBuilder createRaw(ByteBuilder out, Value value, boolean json) {
		// Writes the value's JSON text into out and returns the same builder so calls can be
		// chained.
		out.append(value.appendJson(new StringBuilder(), json).toString());
		return out;
	}

	public ColumnMeta getTypeOverride(MetaField column) {
		return null;
	}

}
