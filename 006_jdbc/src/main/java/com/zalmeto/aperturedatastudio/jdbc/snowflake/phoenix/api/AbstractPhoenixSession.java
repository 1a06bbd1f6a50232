/*
 * Base REST session for a driver adapter: it opens and closes the connection, runs every HTTP or
 * local-endpoint exchange and keeps per-session call statistics. The constructor turns session
 * options into debug record and playback files, an entity-recording pattern, an optional event
 * list and the authenticator. openInternal authenticates (unless deferred), attaches to the
 * catalog's request pool when one exists, then calls open; closeInternal detaches, closes,
 * releases the HTTP cache and closes the HTTP client, which is built lazily. Each doREST overload
 * funnels into doRESTImpl, which sets auth headers, picks a transport, records events, maps the
 * response to a RestAction and loops with waits until it succeeds, fails or runs out of retries or
 * time. Counters go to the attached remote session when there is one and stay local otherwise;
 * static helpers build endpoint URIs, mask credentials in logs and locate classpath resources.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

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
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth.AuthContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth.Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth.NoAuthenticator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.BodyFormat;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CachedResponseStream;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.EndpointMode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ErrorHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.HttpCache;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.HttpClientHelper;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.HttpResponseAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.RestAction;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.RestResultCode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ResultResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataChangeTracker;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractColumnSet;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AdapterContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.DataStreamOperation;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.NamedRequest;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.ResultBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.ResultTable;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.AbstractMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.AbstractParameter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NativeField;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Routine;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props.AbstractConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryBlock;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.ZephyrDialect;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ClientSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.DatabaseURLType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.FilePersistence;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;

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
 * Also serves as the AuthContext handed to the Authenticator; subclasses supply
 * getNativeCommandText and can override open, close, deferAuthentication, adjustHttpMethod,
 * examineHttpResponse and the failure-reporting hooks.
 */
public abstract class AbstractPhoenixSession extends AbstractPhoenixAdapter implements AuthContext {

	/**
	 * Null when RecordRESTEntities is empty; otherwise recordRestEntity matches the whole SQL
	 * label against it, case-insensitively, to decide whether an event keeps the response body.
	 */
	private final Pattern restEntityPattern;

	/**
	 * Per-session options that drive HTTP, proxy, retry, timeout, debug and authentication
	 * settings; getOptions returns these, while getConfigOptions returns the inherited options
	 * field.
	 */
	private final ConnectionOptions sessionOptions;
	/**
	 * Chosen in the constructor and replaced by the remote session's authenticator when attaching
	 * returns one; doRESTImpl uses it for headers, re-authentication and response inspection on
	 * every attempt.
	 */
	private Authenticator authModel;

	/**
	 * Created on first use by the synchronized getClient and closed in closeInternal.
	 */
	private CloseableHttpClient httpClient = null;
	/**
	 * Non-null only while attached to the catalog's request pool; while set, open, close and the
	 * web-service counters are delegated to it.
	 */
	protected AbstractCall remoteSession;

	/**
	 * Proxy settings captured from HttpClientHelper when the client is built; both stay null until
	 * getClient has run, which is why getProxy builds the client first.
	 */
	private RequestConfig defaultRequestConfig;
	private RequestConfig httpsRequestConfig;

	/**
	 * Allocated only when RecordRESTEvents is on; a null list disables event capture, and its
	 * null-ness is also passed to CachedResponseStream and to the debug capture.
	 */
	private final ArrayList<ErrorHandler> restEvents;
	/**
	 * When set, every network or local exchange is written out: one snapshot per record if it is a
	 * directory, otherwise appended to the single file together with the record password.
	 */
	private final File debugRecordFile;
	private final String debugRecordPassword;
	/**
	 * When set, every request is answered from recorded snapshots instead of the network and no
	 * new debug records are written.
	 */
	private final File debugPlaybackFile;

	/**
	 * Keys the record and replay sequence numbers; getConnectionId fills it with a random UUID
	 * when it is empty.
	 */
	private String connectionId;

    /**
     * Obtained for this session in the constructor and released in closeInternal; doRESTImpl looks
     * up and stashes responses through it.
     */
    private final HttpCache httpCacheManager;

	/**
	 * Create a new adapter and set its parent context.
	 *
	 * @param factory        the driver factory that is creating this adapter
	 * @param context        the parent context for this adapter
	 * @param sessionOptions the session options
	 * @param options        the configuration options
	 * @param meta           the in-memory database metadata that this adapter can view
	 */
	protected AbstractPhoenixSession(final AbstractDriver factory, final AdapterContext context,
			final ConnectionOptions sessionOptions, final ConnectionOptions options,
			final MetaDatabase meta) {
		super(factory, context, meta);
		this.sessionOptions = sessionOptions;
		this.options = options;
		// Event capture is decided once here; later changes to the option have no effect on this
		// session.
		restEvents = sessionOptions.isEnabled("RecordRESTEvents") ? new ArrayList<ErrorHandler>() : null;
		httpCacheManager = HttpCache.getInstance(this);

		String sOption = sessionOptions.getString("DebugRecord");
		// An empty option gives a null file, which turns recording off in writeDebugRecordEntry.
		debugRecordFile = StringUtils.isEmpty(sOption) ? null : new File(sOption);
		sOption = sessionOptions.getString("DebugPlayback");
		debugPlaybackFile = StringUtils.isEmpty(sOption) ? null : new File(sOption);
		sOption = sessionOptions.getString("RecordRESTEntities");
		restEntityPattern = StringUtils.isEmpty(sOption) ? null : Pattern.compile(sOption, Pattern.CASE_INSENSITIVE);

		// The password arrives as a char array and is kept as a String; it stays null when the
		// option is absent.
		char[] cpw = sessionOptions.getChars("_DebugRecordPassword");
		debugRecordPassword = cpw == null ? null : new String(cpw);

		final AbstractConnectionProperties props = MetaDatabase.findPropertyDefs(factory.getDriver());
		sOption = null;
		// authenticationMethod is read only when the option template defines it; otherwise null is
		// passed to getAuthenticationModel.
		if (sessionOptions.getTemplate().findByName("authenticationMethod") != null) {
			sOption = sessionOptions.getString("authenticationMethod");
		}
		// Drivers without property definitions get a NoAuthenticator.
		authModel = props == null ? new NoAuthenticator() : props.getAuthenticationModel(sOption);
	}

	private void openByAttaching() {
		// Attaching twice is refused with error 9505, so remoteSession must be null on entry.
		if(remoteSession != null) {
			throw getError().createErrorWithCode(9505);
		}

        if (logBuilder.isLoggable(Level.FINE)) {
            logBuilder.startLogMessage()
            	.addLogPair("ServerName", sessionOptions.getString("servername"))
            	.addLogPair("SessionOptionsString", sessionOptions.toOptionsString())
            	.addLogPair("ConfigOptionsString", options.toOptionsString())
            	.log(Level.FINE, getClass().getName() + ".open");
        }

		try {
			// The pool hands back the shared call object; its authenticator, when present,
			// replaces the one chosen in the constructor so both sides authenticate the same way.
			remoteSession = catalog.getRequestPool().attach(this);
			Authenticator rm = remoteSession.getAuthenticationModel();

			if(rm != null) {
				authModel = rm;
			}

			// Bumps the local counter directly; the lifetime totals kept by
			// incrementWebServiceCallCount are not touched here.
			webServiceCallCount++;

		} catch (PhoenixException e) {
			// A pool error with code 9900 is rethrown as error 9957 carrying the original message;
			// any other code propagates unchanged.
			if (e.getCode() == 9900) {
				throw PhoenixErrorFactory.createErrorWithCauseAndArgs((AsyncLogger) null, (Throwable) e, 9957,
						new Object[] { e.getMessage() });
			} else {
				throw e;
			}
		}

	}

	public final void openInternal() {
		// Authentication and the health check run before attaching, so the pool sees an already
		// authenticated session unless a subclass defers authentication.
		if(!deferAuthentication()) {
			authModel.authenticate(this);
			doHealthCheck();
		}

		// Attaching happens only when the catalog has a request pool; without one the session
		// works with local counters and no remote call object.
		if(catalog.getRequestPool() != null) {
			openByAttaching();

		}

		// open runs last so that, when attached, the remote session is initialized with this
		// session already authenticated.
		open();
	}

	/**
	 * Re-authenticates with the current authenticator and then reruns open, which re-initializes
	 * any attached remote session.
	 */
	private final void reopenInternal() {
		authModel.reauthenticate(this);
		open();
	}

	public final void closeInternal()  {
		// Detaching clears remoteSession before close() runs, so the base close() finds no remote
		// session to finish.
		if(catalog.getRequestPool() != null && remoteSession != null) {
			catalog.getRequestPool().detach(this);
			remoteSession = null;

		}

		close();
		// The cache is released even when there is no HTTP client, because local endpoints can
		// also fill it.
		httpCacheManager.release();

		if(httpClient != null) {
			try {
				httpClient.close();

			} catch (IOException e) {
				// A failure while closing the HTTP client is reported as error 9978 with the I/O
				// message.
				throw PhoenixErrorFactory.createErrorWithArgs(9978, new Object[] {e.getMessage()});
			}
		}
	}


	/**
	 * Opens the attached remote session, if any. A subclass might do more here
	 * in order to establish the connection.
	 */
	@Override
	public void open() {
	    if (remoteSession != null) {
	        remoteSession.initialize(this);
	    }
	}

	/**
	 * Closes the attached remote session, if any. A subclass might do more here
	 * in order to close the connection.
	 */
	@Override
	public void close() {
	    if (remoteSession != null) {
	        remoteSession.finish(this);
	    }
	}


	/**
	 * Called as part of open. The default implementation authenticates up front.
	 * This may be overridden to defer authentication.
	 * @return true to skip authentication during open
	 */
	public boolean deferAuthentication() {
		return false;
	}

	public URL getRESTConfigUrl() {
		return null;
	}


	public void doHealthCheck() {
		HttpGet healthRequest = null;
		String uri = getOptions().getString("HealthURI");
		if (uri != null) {
			if (uri.matches("^https?:.*")) {
				healthRequest = new HttpGet(uri);
			} else {
				try {
					URI healthURI = getAugmentedServiceName(uri, null);
					String scheme = healthURI.getScheme();
					// A relative URI that resolves to a file or res scheme is skipped, so local
					// endpoints are never health-checked.
					if (scheme.matches("^https?$")) {
						healthRequest = new HttpGet(healthURI);
					}
				} catch (URISyntaxException e) {
					throw PhoenixErrorFactory.createUriSyntaxError(e);
				}
			}
		}
		if (healthRequest != null) {
			// HEALTH turns a REAUTHENTICATE outcome into FAIL and keeps the response out of the
			// cache.
			doREST(healthRequest, CommandType.HEALTH, null, BodyFormat.AUTO, "healthuri");
		}
	}

	/**
	 *
	 * @return the HTTP client that is used to execute the REST calls
	 */
	public synchronized CloseableHttpClient getClient() {
		// Building the client also captures the HTTP and HTTPS proxy settings, so both are set
		// together under the method lock.
		if (httpClient == null) {
			final HttpClientBuilder builder = HttpClientBuilder.create();
			HttpClientHelper helper = new HttpClientHelper(connectionSource, sessionOptions);
			helper.configureClient(builder);
			httpClient = builder.build();
			this.defaultRequestConfig = helper.getHttpProxyConfig();
			this.httpsRequestConfig = helper.getHttpsProxyConfig();
		}
		return httpClient;
	}

	/**
	 * To be overridden where possible
	 * @param page
	 * @param uriBuilder
	 * @return null by default
	 */
	public Request createParseResponse(Page page, UriBuilder uriBuilder){
		return null;
	}

	/**
	 * Returns the proxy config for the request's scheme, or null to connect directly; hosts listed
	 * in the http.nonProxyHosts system property bypass the proxy.
	 */
	private RequestConfig getProxy(HttpRequestBase op) {
   	 // Determine if we use the http proxy
  		if(httpClient==null) {
           // Lazy load
  			getClient();
  		}

   		// Resolve the method used
   		RequestConfig proxy;
   		if(  "https".equals(op.getURI().getScheme()))  {
       		proxy = httpsRequestConfig;
       	} else {
   		    proxy = defaultRequestConfig ;
        }

   		// Abort if no proxy exists.
        if ( proxy == null ) {
            return null;
        }

        // Determines if proxy is skipped.
        String nonProxy = System.getProperty( "http.nonProxyHosts");
        if ( StringUtils.isEmpty( nonProxy ) ) {
            return proxy;
        }
        String address = op.getURI().getHost();
        String[] pPatterns = StringUtils.split(nonProxy, '|');

        for ( String proxyPattern : pPatterns) {
            boolean   hasPrefix = proxyPattern.startsWith("*");
            boolean   hasSuffix = proxyPattern.endsWith("*");

            // Encodes the wildcard form: 0 exact match, 1 leading '*' (suffix match), 2 trailing
            // '*' (prefix match), 3 both (substring match).
            switch (  hasPrefix ? ( hasSuffix ? 3 : 1 ) : ( hasSuffix ? 2 : 0 ) ) {
            case 0:
                 if (address.equals(proxyPattern)) {
                         return null;
                 }
                 break;
            case 1:
                 if (address.endsWith(proxyPattern.substring(1))) {
                         return null;
                 }
                 break;
            case 2:
                 if (address.startsWith(proxyPattern.substring(0,
                         proxyPattern.length()-1))) {
                     return null;
                 }
                 break;
            default:
                 // Math.max keeps the substring valid for a lone "*": substring(1,1) is empty,
                 // contains("") is true, and every host bypasses the proxy.
                 if (address.contains(proxyPattern.substring(1,
                     Math.max(1, proxyPattern.length()-1)))) {
                     return null;
                 }
                 break;
            }
        }
        return proxy;
    }

	@Override
	public PhoenixErrorFactory createError() {
		return new PhoenixErrorFactory(connectionSource.getDriver(), getLogBuilder());
	}

	@Override
	public final AbstractDriver getFactory() {
		return connectionSource;
	}

	@Override
	public final ConnectionOptions getOptions() {
		return sessionOptions;
	}

	/**
	 * @return the Options by which this session was created.
	 */
	@Override
	public final ConnectionOptions getConfigOptions() {
		return options;
	}

	/**
	 * @return if names should be converted to upper case where the datasource is case insensitive.
	 */
	public boolean useUpperCaseIdentifiers() {
		// Reads the config options, not the session options.
		return ((options.isFlagSet("UppercaseIdentifiers")));
	}

    public final HttpCache getHttpCacheManager() {
        return httpCacheManager;
    }

	/**
	 * Convert a query into a native command
	 *
	 */
	@Override
	public abstract String getNativeCommandText(QueryBlock query);

	/**
	 * Returns -1 for every table; drivers that can count rows override this.
	 */
	@Override
	public long getTableRowCount(SqlContext sql, DbTableMeta table) {
		return -1;
	}

    @Override
    public Routine[] buildReportList() {

			return EMPTY_REPORTS;

    }

    @Override
    public ResultTable executeReport(Routine avp, AbstractParameter[] aps, Object[] values) {

			return null;

    }

    @Override
    public void loadReportParameterInfo(Routine avp) {
			return;
    }

    @Override
    public void pushSkipAndLimit(QueryBlock qe, int skip, int limit) {
    	// Stores the skip and limit as a row window on the query block; each page request later
    	// reads its offset and count from the window.
    	qe.setRowWindow(new RowWindow(skip, limit));
    }

    /**
     * Map all driver default query options to a single map
     * @return the default query options keyed by option name with a "/*" suffix
     */
    public Map<String,String> getDefaultQueryOptions() {
    	Map<String,String> map = new HashMap<String, String>();
    	@SuppressWarnings("unchecked") Map<String, String> dmap = getOptions().getMap("DefaultQueryOptions");
    	if (dmap != null) {
    		for (Map.Entry<String, String> entry : dmap.entrySet()) {
    			map.put( entry.getKey() + "/*", entry.getValue());
    		}
    	}
    	return map;
    }

	private static final Routine[] EMPTY_REPORTS = new Routine[0];
	public final static int FLAG_BIT_2 = 2;
	public final static int FLAG_BIT_4 = 4;

	/**
	 * Row changes through a batch are refused with error 9073 unless a subclass overrides this.
	 */
	@Override
	public int changeRows(ResultBatch rps) {
		throw SqlErrors.create(9073);
	}

	/**
	 * Starts at 0 until a driver sets the syntax its CREATE TABLE support needs.
	 */
	private int typeSyntax = 0;

	/**
	 * If the driver supports different type syntax for create table
	 * we must know what to use
	 * @param type the type syntax
	 */
	public void setTypeSyntax(final int type) {
		typeSyntax = type;
	}

	public int getTypeSyntax() {
		return typeSyntax;
	}

/*************** WebService Stats Methods ************/
	private int webServiceCallCount = 0;
	/**
	 * These local counters are used only while no remote session is attached; the delegating
	 * methods below forward to the remote session otherwise.
	 */
	private long webServiceFetchCount = 0;
	private int webServiceOrderByCount = 0;
	private int webServiceSkipCount = 0;
	private int webServiceLimitCount = 0;
	// These values are never reset
	private int totalWebServiceCallCount = 0;
	/**
	 * Lifetime totals that stay on this session even when attached and are only increased.
	 */
	private int totalRestCallCount = 0;

	/**
	 * doRESTImpl calls this with false once per attempt, so each REST attempt, cache hits and
	 * failed exchanges included, is counted and raises the REST total.
	 */
	@Override
	public void incrementWebServiceCallCount(boolean isWS) {
	    if(remoteSession == null) {
	        webServiceCallCount ++;
	    } else {
	        remoteSession.incrementWebServiceCallCount(isWS);
	    }
		if (isWS) {
			totalWebServiceCallCount++;
		} else {
			totalRestCallCount++;
		}
	}

	/**
	 * With a remote session attached, the count returned is the shared one, not the local field.
	 */
	@Override
	public int getWebServiceCallCount() {
	    if(remoteSession == null) {
	        return webServiceCallCount;
	    } else {
	        return remoteSession.getWebServiceCallCount();
	    }
	}

	@Override
	public void setWebServiceCallCount(int count) {
	    if(remoteSession == null) {
	        webServiceCallCount = count;
	    } else {
	        remoteSession.setWebServiceCallCount(count);
	    }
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
	    if(remoteSession == null) {
	        return webServiceFetchCount;
	    } else {
	        return remoteSession.getWebServiceFetchCount();
	    }
	}

	/**
	 * doRESTImpl adds the parsed row count here after a successful SELECT page.
	 */
	@Override
	public void addWebServiceFetchCount(int count) {
	    if(remoteSession == null) {
	        webServiceFetchCount += count;
	    } else {
	        remoteSession.addWebServiceFetchCount(count);
	    }
	}

	@Override
	public void setWebServiceFetchCount(long count) {
	    if(remoteSession == null) {
	        webServiceFetchCount = count;
	    } else {
	        remoteSession.setWebServiceFetchCount(count);
	    }
	}

	@Override
	public int getWebServiceOrderByCount() {
	    if(remoteSession == null) {
	        return webServiceOrderByCount;
	    } else {
	        return remoteSession.getWebServiceOrderByCount();
	    }
	}

	/**
	 * The order-by, skip and limit counters can be increased and decreased, so callers keep them
	 * balanced themselves.
	 */
	@Override
	public void incrementWebServiceOrderByCount() {
	    if(remoteSession == null) {
	        webServiceOrderByCount ++;
	    } else {
	        remoteSession.incrementWebServiceOrderByCount();
	    }
	}

	@Override
	public void decrementWebServiceOrderByCount() {
	    if(remoteSession == null) {
	        webServiceOrderByCount --;
	    } else {
	        remoteSession.decrementWebServiceOrderByCount();
	    }
	}

	@Override
	public void setWebServiceOrderByCount(int count) {
	    if(remoteSession == null) {
	        webServiceOrderByCount = count;
	    } else {
	        remoteSession.setWebServiceOrderByCount(count);
	    }
	}

	@Override
	public int getWebServiceSkipCount() {
	    if(remoteSession == null) {
	        return webServiceSkipCount;
	    } else {
	        return remoteSession.getWebServiceSkipCount();
	    }
	}

	@Override
	public void incrementWebServiceSkipCount() {
	    if(remoteSession == null) {
	        webServiceSkipCount ++;
	    } else {
            remoteSession.incrementWebServiceSkipCount();
	    }
	}

	@Override
	public void decrementWebServiceSkipCount() {
	    if(remoteSession == null) {
	        webServiceSkipCount --;
	    } else {
	        remoteSession.decrementWebServiceSkipCount();
	    }
	}

	@Override
	public void setWebServiceSkipCount(int count) {
	    if(remoteSession == null) {
	        webServiceSkipCount = count;
	    } else {
	        remoteSession.setWebServiceSkipCount(count);
	    }
	}

	@Override
	public int getWebServiceLimitCount() {
	    if(remoteSession == null) {
	        return webServiceLimitCount;
	    } else {
	        return remoteSession.getWebServiceLimitCount();
	    }
	}

	@Override
	public void incrementWebServiceLimitCount() {
	    if(remoteSession == null) {
	        webServiceLimitCount ++;
	    } else {
	        remoteSession.incrementWebServiceLimitCount();
	    }
	}

	@Override
	public void decrementWebServiceLimitCount() {
	    if(remoteSession == null) {
	        webServiceLimitCount --;
	    } else {
	        remoteSession.decrementWebServiceLimitCount();
	    }
	}

	@Override
	public void setWebServiceLimitCount(int count) {
	    if(remoteSession == null) {
	        webServiceLimitCount = count;
	    } else {
	        remoteSession.setWebServiceLimitCount(count);
	    }
	}

	/**
	 * Zero and the null bulk job below mean bulk loading is unavailable until a driver overrides
	 * them.
	 */
	@Override
	public int getBulkMaxBatchSize(int numberOfColumns) {
		return 0;
	}

	@Override
	public DataStreamOperation createBulkJob(DataStreamOperation.OperationSettings settings) {
		return null;
	}

	/**
	 * DDL requests are refused with a not-supported error in this base class.
	 */
	@Override
	public HashMap<String, Integer> createTable(AbstractColumnSet origTable) {
		throw ExceptionFactory.notSupported("CREATE TABLE");
	}

	@Override
	public HashMap<String, Integer> dropTable(DbTableMeta table, boolean ifExists) {
		throw ExceptionFactory.notSupported("DROP TABLE");
	}

	@Override
	public HashMap<String, Integer> alterAddColumn(DbTableMeta table, NamedRequest field, int ordinalPosition) {
		throw ExceptionFactory.notSupported("ALTER TABLE ADD COLUMN");
	}

	@Override
	public HashMap<String, Integer> alterDropColumn(Column field) {
		throw ExceptionFactory.notSupported("ALTER TABLE DROP COLUMN");
	}

	@Override
	public HashMap<String, Integer> alterAddForeignKey(DbTableMeta table, Column constraint,
			AbstractMetaObject ref) {
		throw ExceptionFactory
				.notSupported("ALTER TABLE ADD FOREIGN KEY");
	}

	/**
	 * Uses the local clock, not a time reported by the server.
	 */
	@Override
	public long getServerTime() {
		return System.currentTimeMillis();
	}


	@Override
	public RowCursor getCacheDeletedRows(DbTableMeta dbTableMeta, QueryNode queryNode, long since) {
		return null;
	}


	@Override
	public String getVersion(){
		return connectionSource.getVersion();
	}

	@Override
	public String getInstanceName() {
		return null;
	}

    /**
     * Returns the live event list, not a copy, or null when event recording is off.
     */
    public final List<ErrorHandler> getRestEvents() {
        return restEvents;
    }

    /**
     * Moves a query string from the name into name/value pairs, then builds the URI through the
     * instance builder.
     */
    public final URI getAugmentedServiceName(String name, List<NameValuePair> extraHeaders)
            throws URISyntaxException {

        // Example: "items?limit=10&q=a%20b" becomes path "items" with parameters limit=10 and q="a
        // b"; keys are not decoded.
        int pos = name.indexOf('?');
        if (pos != -1) {
            String[] params = StringUtils.split(name.substring(pos + 1), '&');
            // The parameters are added to a new list, so a list passed by the caller is never
            // modified.
            extraHeaders = extraHeaders == null ? new ArrayList<NameValuePair>(params.length)
                    : new ArrayList<NameValuePair>(extraHeaders);
            name = name.substring(0, pos);

            for (String param : params) {
                pos = param.indexOf('=');
                String key = pos == -1 ? param : param.substring(0, pos);
                // A parameter without '=' gets an empty value.
                String val = pos == -1 ? "" : param.substring(pos + 1);

                try {
                    // UTF-8 is always supported, so the ignored exception is never raised here.
                    val = URLDecoder.decode(val, "UTF-8");
                } catch (UnsupportedEncodingException e) {}

                extraHeaders.add(new BasicNameValuePair(key, val));
            }
        }
        return getAugmentedServiceNameBuilder(name, extraHeaders, null).build();
    }


    /**
     * Build the endpoint for a service name from the connection options and, where no
     * server name is configured, from the native metadata.
     * @param name the service name or location
     * @param extraHeaders query parameters to add, may be null
     * @param meta the native metadata to take the base URI from, may be null
     * @return the URIBuilder to build this endpoint
     */
    public final URIBuilder getAugmentedServiceNameBuilder(CharSequence name, List<NameValuePair> extraHeaders,
            NativeMetadataAdapter meta) {

        // Port, encryption and base path come from the session options; the server name can come
        // from a ZephyrDialect factory, the servername option or the native metadata.
        String encryption = sessionOptions.getString("encryptionMethod");
        Integer port = sessionOptions.getInteger("portnumber");
        // proto decides whether a scheme prefix on the server name may set the encryption; it is
        // false only for a ZephyrDialect factory that has no base URI.
        boolean proto = true ;
        String sserver = null;
        String path = sessionOptions.getString("ServerPath");
        if(connectionSource instanceof ZephyrDialect) {
            sserver =  ((ZephyrDialect)connectionSource).getBaseUri();
            proto = sserver != null;

         }

        // With no server from any source, the name itself is treated as the server: encryption is
        // cleared, and path and name are dropped, so a full URL can be passed as the name.
        if(sserver == null) {
        	sserver = getServerName(meta, name.toString());
            if(sserver == null) {
                encryption = "";
                sserver = name.toString();
                path = null;
                name = null;
            } else {
                try {
                    // With a known server, an absolute URL name is cut to its path, query and
                    // fragment; a name that is not a URL is kept as given.
                    name = removeHostname(name);
                } catch (MalformedURLException e) {
                    // keep the name as given
                }
            }
        }

        // the server name may be fully qualified; take the encryption from its scheme
        if(proto) {
            if(sserver.startsWith("https:")) {
                encryption = "SSL";
            }

            if( sserver.startsWith("http:")) {
                encryption = "NoEncryption";
            }
        }

        return getAugmentedServiceNameBuilder( encryption,sserver,port,path, name, extraHeaders);
    }

    /**
     * Prefers the servername option; otherwise uses the base URI of the given metadata, or of the
     * session's native metadata when none is given; null when neither yields one.
     */
    protected String getServerName(NativeMetadataAdapter meta, String name) {
    	String data = sessionOptions.getString("servername");

    	if(data == null) {
    		if(meta == null) {
    			// assume service from current session
    			if(getMetaMap() != null) {
    				meta = (NativeMetadataAdapter) getMetaMap().getNativeMetadata();
    			}
    		}
    		if(meta != null) {
    			data = meta.getBaseUri();
    		}

    	}
        return data;
    }

    protected String removeHostname(CharSequence name) throws MalformedURLException {
        URL origURL = new URL(name.toString());
        //Build a new relative path
        StringBuilder sb = new StringBuilder( origURL.getPath());
        if (origURL.getQuery() != null) {
            sb.append( '?' ).append(origURL.getQuery());
        }
        if (origURL.getRef() != null) {
            sb.append('#').append(origURL.getRef());
        }
        return sb.toString();
    }

    /**
     * A static method that can be used by external callers to build the augmented service url
     * @param encryption the encryption method, "SSL" or "NoEncryption"
     * @param sserver the server name, possibly with a scheme and a base path
     * @param port the port, or null
     * @param path the base path
     * @param name the path relative to the base path
     * @param extraHeaders query parameters to add, may be null
     * @return the URIBuilder to build this endpoint
     */
    public final static URIBuilder getAugmentedServiceNameBuilder(String encryption, String sserver, Integer port,
        String path,CharSequence name, List<NameValuePair> extraHeaders) {
        // If no port set it to 0
        if(port == null) {
            // Port 0 means no explicit port, so the scheme's default applies.
            port = 0;
        }

        // Any encryption other than SSL or NoEncryption gives the file scheme, which doRESTImpl
        // serves as a local endpoint.
        String proto = "file";
        if("SSL".equalsIgnoreCase(encryption)) {
            proto = "https";
            // Default ports are dropped so the URI carries no redundant port.
            if(port == 443) {
                port = 0;
            }
        } else if("NoEncryption".equalsIgnoreCase(encryption)) {
            proto = "http";
            if(port == 80) {
                port = 0;
            }
        }

        if(sserver == null) {
            sserver = "";
        }

        // Strip a scheme from the server name; file and res schemes set the protocol
        if(sserver.length() > 0) {
            // The http and https prefixes are only removed; the scheme was already set from the
            // encryption, while file and res prefixes override it.
            if(sserver.startsWith("https:")) {
                sserver = sserver.substring(6);
            } else if(sserver.startsWith("http:")) {
                sserver = sserver.substring(5);
            } else if(sserver.startsWith("file:")) {
                sserver = sserver.substring(5);
                proto = "file";
            } else if(sserver.startsWith("res:")) {
                sserver = sserver.substring(4);
                proto = "res";
            }
        }

        // check for half host name
        sserver = StringUtils.trimChar(sserver, '/');
        // Example: "//api.host/v2" after the scheme prefix is trimmed to "api.host/v2", giving
        // host "api.host" and base path "/v2".
        int nPollution = sserver.indexOf('/');
        if(nPollution > -1) {
            // The server name carries a base path; it replaces the given path.
            path = sserver.substring(nPollution);
            sserver = sserver.substring(0, nPollution);
        }

        // Setup path and ensure we dont have partial folders
        String augmentedPath;
        // The base path always gets a leading slash, and a null path becomes "/".
        if(path == null) {
        	augmentedPath = "/";
        } else {
        	 augmentedPath = path.startsWith("/") ? path : '/' + path;
        }

        // Joins base and name with exactly one slash: "/v2/"+"/items", "/v2"+"items" and
        // "/v2"+"/items" all give "/v2/items"; an empty name on "/v2" gives "/v2/".
        if( augmentedPath.endsWith("/") && name != null && name.length() > 0 && name.charAt(0) == '/') {
            augmentedPath = augmentedPath + name.toString().substring( 1);
        } else {
            if(name == null) {
            	// no relative name; the base path is used as is
            } else {
               // A null name leaves the base path unchanged; a name with a leading slash is
               // appended as is.
               augmentedPath = augmentedPath.toString().endsWith("/") ? augmentedPath + name.toString() :
                                augmentedPath + (name.length() == 0 || name.charAt(0) != '/' ? "/".concat(name.toString()) : name.toString());
            }
        }

        path = augmentedPath.toString();

        // Build
        URIBuilder builder = new URIBuilder();
        builder.setScheme(proto);
        builder.setHost(sserver);
        builder.setPath(path);
        // Only a positive port is written into the URI.
        if(port > 0) {
            builder.setPort(port);
        }

        // setParameters replaces any parameters on the builder with the given list.
        if (extraHeaders != null) {
            builder.setParameters(extraHeaders);
        }

        // decode escaped slashes and question marks inside path segments
        path = path.toUpperCase();
        // The path was upper-cased only for this test, so %2f and %2F both match; the builder
        // still holds the original path.
        if (path.contains("%2F") || path.contains("%3F")) {
            List<String> coll = builder.getPathSegments();
            boolean replace = false;
            ListIterator<String> itr = coll.listIterator();
            while (itr.hasNext()) {
                String cur = itr.next();
                if (cur != null && (cur.contains("%2F") || cur.contains("%2f") ||cur.contains("%3F") || cur.contains("%3f"))) {
                    try {
                        // A segment such as "a%2Fb" is decoded to "a/b" and written back as one
                        // segment, so the builder encodes the slash again inside that segment
                        // instead of splitting the path there.
                        cur = URLDecoder.decode(cur, "UTF-8");
                        itr.set(cur);
                        replace = true;
                    } catch (UnsupportedEncodingException e) {}
                }
            }
            if (replace) {
                builder.setPathSegments(coll);
            }
        }

        return builder;
    }

	/**
	 * Every overload releases the request in a finally block once the exchange is over, whether it
	 * succeeded or threw; only SELECT responses are marked cacheable.
	 */
	public final ResultResponse doREST(final HttpRequestBase req, final CommandType type, final Request pageBuilder,
			final String label) {
			try {
				return doRESTImpl(req, type, pageBuilder, type == CommandType.SELECT, BodyFormat.AUTO, label, remoteSession);
		    } finally {
		    	StringUtils.release(req);
		    }
	}

	public final ResultResponse doREST(final HttpRequestBase req, final CommandType type, final Request pageBuilder,
			final BodyFormat bodyFormat, final String label) {
			try {
				return doRESTImpl(req, type, pageBuilder, type == CommandType.SELECT, bodyFormat, label, remoteSession);
		    } finally {
		    	StringUtils.release(req);
		    }
	}
	/**
	 * A GET without a page builder is treated as a SELECT, so its response can be cached.
	 */
	public final ResultResponse doREST(final HttpGet req,  final BodyFormat bodyFormat, final String label) {
			try {
				return doRESTImpl(req, CommandType.SELECT, null, true, bodyFormat, label, remoteSession);
		    } finally {
		    	StringUtils.release(req);
		    }
	}

	/**
	 * Lets the caller pass the call context used for the HTTP context and session timing instead
	 * of the attached remote session.
	 */
	public final ResultResponse doREST(final HttpRequestBase req, final CommandType type, final Request pageBuilder,
			final BodyFormat bodyFormat, final String label, AbstractCall remoteSession) {
			try {
				return doRESTImpl(req, type, pageBuilder, type == CommandType.SELECT, bodyFormat, label, remoteSession);
		    } finally {
		    	StringUtils.release(req);
		    }
	}

    public final void setConnectionId(final String connectionId) {
        this.connectionId = connectionId;
    }

    /**
     * The UUID is created once and reused, so record and replay indices keep counting under one id
     * for the session.
     */
    private String getConnectionId() {
        if (StringUtils.isEmpty(connectionId)) {
            connectionId = UUID.randomUUID().toString();
        }
        return connectionId;
    }

    private String jitLoggerName = null;

    /**
     *
     * @param name the name of the jit Logger
     */
    public void setJITLoggerName(String name) {
        this.jitLoggerName = name;
    }

    /**
     *
     * @return the name of the jit logger
     */
    public String getJITLoggerName() {
        return jitLoggerName;
    }

    /**
     * Time of the last open or re-open when no remote session is attached; openOrReopen compares
     * it with the snapshot taken at the start of an exchange.
     */
    private long openTime =0;



	/**
	 * Runs one logical request with retries: the loop runs up to maxRetries+1 attempts and ends by
	 * returning a response, throwing a mapped failure, or throwing the retry-exhausted error.
	 */
	private final ResultResponse doRESTImpl(final HttpRequestBase req, final CommandType type,
			final Request pageBuilder, final boolean cacheable, final BodyFormat bodyFormat, final String text,
			AbstractCall remoteSession) {
		// Snapshot taken before sending; if the session is re-opened meanwhile, openOrReopen sees
		// a different time and skips a second authentication.
		final long sessionOpenTime = (remoteSession == null ? openTime : remoteSession.getLastCallTime());
		long sendingTime;
		IOException noLoadError = null;
		ResultResponse restResp = null;
		// NOAUTH requests go out without authentication headers.
		if (type != CommandType.NOAUTH) {
			authModel.setHttpHeaders(this, req, type.getGroup());
		}

		// Hook for subclasses to alter the request before sending; the base version does nothing.
		adjustHttpMethod(req, type.getGroup());

		// Playback overrides every URI; otherwise the scheme picks between network and local file,
		// res, jar or data endpoints.
		EndpointMode udType = debugPlaybackFile != null ? EndpointMode.PLAYBACK : EndpointMode.fromUri(req.getURI());
		// local endpoints are refused when the client session has flag 256 set
		boolean checkCpu = udType.isLocal() && catalog.getSession() != null &&
		        catalog.getSession().hasFlag(256) &&
		        (isCloudDbPersistenceEnabled() || (type != CommandType.API));
		// Besides the flag, the refusal applies when cloud persistence is on or the command is
		// anything but API; the URI is carried in the cause's message of error 9612.
		if (checkCpu) {
		    IOException e = new IOException(req.getURI().toASCIIString());
		    throw PhoenixErrorFactory.createErrorWithCause(logBuilder, e, 9612);
		}

		CloseableHttpResponse resp = null;
		ErrorHandler rcs = null;
		final AsyncLogger lb = getLogBuilder();
		final PhoenixErrorFactory echef = getError();

		// LOGIN always gets exactly one retry; other commands use WSRetryCount.
		int maxRetries = type == CommandType.LOGIN ? 1 : sessionOptions.getInteger("WSRetryCount");
		// The budget covers every attempt. Example: WSRetryCount 5 and WSTimeout 30 give 6 × 30 ×
		// 1000 = 180000 ms.
		final long timeOut = (maxRetries + 1) * sessionOptions.getInteger("WSTimeout") * 1000L;
		long startTime = System.currentTimeMillis();
		// A zero budget pushes the deadline Integer.MAX_VALUE milliseconds ahead, which makes it
		// effectively unbounded.
		final long endTime = startTime + (timeOut == 0 ? Integer.MAX_VALUE : timeOut);
		long finishTime = 0;

		int iteration = 0;
		sendingTime = startTime;


		boolean retry = true;
		boolean reopen = false;
		// One response buffer is created per call and reused by every attempt.
		CachedResponseStream data = new CachedResponseStream(cacheable, restEvents == null);

		// WSCompressData 1 sends an empty Accept-Encoding; otherwise gzip and deflate are offered
		// unless the caller already set the header.
		if(sessionOptions.getInteger("WSCompressData") == 1) {
			req.setHeader("Accept-Encoding", "");
		} else if (!req.containsHeader("Accept-Encoding")) {
			req.setHeader("Accept-Encoding", "gzip,x-gzip,deflate");
		}

		// A caller-supplied User-Agent is kept.
		if(req.getFirstHeader("User-Agent") == null) {
			applyUserAgent(req);
		}

		// retry is reset to false by each action mapping, so the loop continues only when an
		// action or a retryable I/O failure sets it again.
		while ( iteration <= maxRetries && retry) {
			resp = null;
			restResp = null;
			noLoadError = null;
            // The owner session's SQL labels events, debug records and entity matching; without
            // one the label becomes "--" plus the caller's text.
            Session fuseSession = getOwnerContext().getOwnerSession();
			String sql = "--" + text;
			if (fuseSession != null) {
				sql = fuseSession.getSql();
			}

			// set when a fresh response from the server may be stored in the cache
			boolean stash = false;
			// Marks the recorded event as served from the cache.
			boolean cached = false;
			try {
				if(lb.isLoggable(Level.FINE)) {
					lb.startLogMessage();
					logRequest(lb, type, req);
					lb.log(Level.FINE, text);
				}

				// Connection and no-response failures are captured here and leave resp null, so
				// the action map decides whether to retry; other I/O failures are captured too
				// unless RetryExceptions is set.
				IOException exchangeError = null;
				try {
					try {
						sendingTime = System.currentTimeMillis();
						switch (udType) {
						case PLAYBACK:
							// Each replayed request takes the next sequence number for this
							// connection id and reads the snapshot with that index.
							final int nReplay = DebugRecordFiles.nextReplayIndex(getConnectionId());
							final File replay = DebugRecordFiles.findSnapshotFile(debugPlaybackFile, nReplay);
							resp = new HttpResponseAdapter(req, data, replay);
							break;
						case FILE:
							// Local endpoints are read-only, so DML and login or logout commands
							// are refused before reading.
							checkEndpointWritability(req, type);
							resp = new HttpResponseAdapter(data, udType, this, req.getURI().getSchemeSpecificPart(), bodyFormat);
							break;
						case RES:
							checkEndpointWritability(req, type);
							// For res URIs the surrounding slashes are trimmed so the remainder is
							// a resource name.
							String abs = StringUtils.trimChar(req.getURI().getSchemeSpecificPart(), '/');
							resp = new HttpResponseAdapter(data, udType, this, abs, bodyFormat);
							break;
						case JAR:
						case DATA:
							checkEndpointWritability(req, type);
							resp = new HttpResponseAdapter(data, udType, this, req.getURI().toString(), bodyFormat);
							break;
						default:
							// Use a cached response where it is pinned or still fresh
							ResultResponse cacheRho = httpCacheManager.find(req);
							if (cacheRho != null) {
								if(pageBuilder != null) {
									pageBuilder.setResponse(cacheRho);
								}

		                        // A pinned cache answers from its entry with no network call at
		                        // all.
		                        if(httpCacheManager.isPinned()) {
		                            cached = true;
		                            return cacheRho;
		                        }
		                        // An entry without an ETag is reused until it expires; one with an
		                        // ETag is revalidated with the server first.
		                        if (cacheRho.getETag() == null && !cacheRho.isExpired(sendingTime)) {
		                            cached = true;
		                            return cacheRho;
		                        }
		                    }

							// The proxy is chosen per request because nonProxyHosts depends on the
							// target host.
							RequestConfig proxy = getProxy(req);

							if(proxy != null) {
								req.setConfig(proxy);
							}
							// Use the E-Tag and attempt to freshen data
							boolean tagSet = false;
							// Sends If-None-Match so the server can answer 304 and the cached
							// response is reused.
							if (cacheRho != null && cacheRho.getETag() != null) {
								tagSet = true;
								req.setHeader("If-None-Match", cacheRho.getETag());
							}

							// When attached, the remote session supplies the HTTP context so its
							// state is shared across calls.
							HttpContext context = (remoteSession == null) ? null : remoteSession.createHttpContext();
							resp = getClient().execute(req, data, context);

							// A 304 is written to the debug record and answered from the cache;
							// the 304 response is not cached.
							if (tagSet && resp.getStatusLine().getStatusCode() == 304) {
								writeDebugRecordEntry(req, type, sql, sendingTime, resp, data);
								cached = true;
								return cacheRho;
							}
							// Only a full network response may be stashed; local endpoints and
							// playback are never cached.
							stash = true;
							break;
						}
						// Playback sessions write no new debug records.
						if(debugPlaybackFile == null) {
							writeDebugRecordEntry(req, type, sql, sendingTime, resp, data);
						}
					} catch (ConnectException | NoHttpResponseException e) {
						// Connection refused and no-response errors are not rethrown; the action
						// map below receives a null response and decides on retry.
						exchangeError = e;
					} catch (IOException e) {
						exchangeError = e;
						// With RetryExceptions set, other I/O errors go to the outer handlers,
						// where a socket timeout is retried and anything else ends the loop.
						if (sessionOptions.isTrue("RetryExceptions")) {
							throw e;
						}
					}
				} finally {
					// This finally also runs on the cache-hit returns above, so cache hits are
					// counted and recorded as events too.
					incrementWebServiceCallCount(false);
					finishTime = System.currentTimeMillis();
					final int timespan = (int) (finishTime - sendingTime);
					if (restEvents != null) {
						// Event defaults: offset 0, count 1 and kind -1; a page builder supplies
						// the kind and, unless its query is an identity lookup, the row window.
						int offset = 0;
						int count = 1;
						int kind = -1;
						if (pageBuilder != null) {
							kind = pageBuilder.getQuery().getTypeCode();
							if (!pageBuilder.getQuery().isIdentity()) {
								offset = pageBuilder.getRowWindow().offset();
								count = pageBuilder.getRowWindow().count();
							}
						} else {
							// Requests without a page builder record a row count of 0.
							count = 0;
						}
						rcs = new ErrorHandler(sql, req, resp, timespan, startTime, finishTime, offset, count, kind, cached);
						if (exchangeError != null) {
							rcs.setError(exchangeError);
						}
						// The list is shared across threads using this session, so adds are
						// synchronized on it.
						synchronized (restEvents) {
							restEvents.add(rcs);
						}
					}
				}

				if (lb.isLoggable(Level.FINE)) {
					lb.startLogMessage();
					logResponse(lb, type, resp, exchangeError);
					lb.log(Level.FINE, text);
				}

				try {
					if (resp != null) {
						// The elapsed time given to the response runs from the first attempt, so
						// it includes earlier retries and waits.
						restResp = new ResultResponse(this, req, resp, data, finishTime - startTime, bodyFormat);

						// Health checks are never stashed.
						if(stash && type != CommandType.HEALTH) {
							httpCacheManager.stash(type, req, restResp);
						}
						if(rcs != null) {
							rcs.setBodyType(restResp.getBodyType());
							rcs.setSize(restResp.getSize());

							// The full body is copied into the event only for SQL labels that
							// match RecordRESTEntities.
							if(recordRestEntity(rcs.getSql())) {
								rcs.setEntity(StringUtils.toText(data.getBytes(-1)));
							}
						}
					}
				} catch(ConnectException | NoHttpResponseException ce) {
					exchangeError = ce;
				} catch(IOException ie) {
					// handleHttpException logs the failure and throws a socket error for it.
					handleHttpException(req.getURI().toString(), ie, finishTime - sendingTime);
					throw getError().createSocketError(ie, "I/O Error in mapping response", "[uri=" + req.getURI().toString()
							+ "]", false);
				}

				if (pageBuilder != null && restResp != null) {

					pageBuilder.setResponse(restResp);
				}

				// The native metadata may supply a per-request action map; otherwise the driver's
				// default map is used.
				Map<Integer, List<RestAction>> rmap = null;
				if (getMetaMap() != null) {
					NativeMetadataAdapter meta = (NativeMetadataAdapter) getMetaMap()
							.getNativeMetadata();
					if (meta != null)
						rmap = meta.getConfigRESTActionMap(this, req);
				}
				if (rmap == null) {
					rmap = connectionSource.getDriverRESTActionMap();
				}

				// The action is chosen from the command group and the response, which is null
				// after a captured connection failure.
				RestAction ra = connectionSource.getRestAction(rmap, type.getGroup(),restResp);

				long waitTime = -1;
				// Each attempt starts as final; only the retrying actions below set retry again.
				retry = false;
				RestResultCode action = ra.getResultCode();
				// If this is a health check or login operation - reauthenticate is not valid
				if( (type == CommandType.LOGIN || type == CommandType.HEALTH) && action == RestResultCode.REAUTHENTICATE) {
								action = RestResultCode.FAIL;
				}

				// With RetryExceptions set, a captured exchange error is not retried through the
				// action map; it fails at once.
				if(exchangeError != null && action.isRetry() && sessionOptions.isTrue("RetryExceptions")) {
				    action = RestResultCode.FAIL;
				}

				// Logout outcomes are always treated as success, so a failed goodbye never throws.
				if (type == CommandType.GOODBYE) {
					action = RestResultCode.OK;
				}

				switch (action) {
				// The response is marked, no further retries are allowed and the event gets a row
				// count of 0; the response is returned without parsing.
				case ZERO_ROWS:
					restResp.mark();
					maxRetries = 0;
					if(rcs != null) {
						rcs.setRowCount(0);
					}

                    break;

                // RESET re-authenticates from scratch, including the health check, and then
                // resends with fresh headers, except for LOGIN, whose response is returned.
                case RESET:

                    openOrReopen(sessionOpenTime, false);

                    // A LOGIN that triggers a reset is not resent, so the login response is
                    // returned.
                    if(type == CommandType.LOGIN) {
                        retry = false;
                        break;
                    }

                    retry = true;

                    // Setup client to use session
                    if (type != CommandType.NOAUTH) {
                        authModel.setHttpHeaders(this, req, type.getGroup());
                    }
                    adjustHttpMethod(req, type.getGroup());

                    break;
                // REAUTHENTICATE re-authenticates without the health check and resends the request
                // with new headers.
                case REAUTHENTICATE:
                    // A second re-authentication request within the same call is a failure, which
                    // stops an endless re-authentication loop.
                    if(reopen) {
                        throw logAndReportFailure(type, ra, restResp, null, req, text,(pageBuilder != null && pageBuilder.getQuery().isIdentity()));
                    }
                    // Re-open session
                    reopen = true;
                    openOrReopen(sessionOpenTime, true);

                    if(type == CommandType.LOGIN) {
                        retry = false;
                        break;
                    }

                    retry = true;

                    // The authenticator inspects the response that asked for re-authentication
                    // before new headers are set.
                    authModel.examineHttpResponse(resp, type.getGroup());

                    // Setup client to use session
                    if (type != CommandType.NOAUTH) {
                        authModel.setHttpHeaders(this, req, type.getGroup());
                    }
                    adjustHttpMethod(req, type.getGroup());

                    // Guarantees one resend even when WSRetryCount is 0; without it the loop would
                    // end before the re-authenticated request is sent.
                    if(iteration == 0 && maxRetries == 0) {
                        maxRetries = 1;
                    }

					break;


				// The wait comes from the response's retry delay, or 1 ms when no response
				// arrived.
				case RETRY_AFTER:
					retry = true;
					waitTime = restResp == null ? 1 : restResp.getRetryDelay();
					break;
				// Allowed only on the first attempt; it then limits the call to one resend, and a
				// second occurrence fails.
				case RETRY_ONCE:
					if(iteration == 0) {
						retry = true;
						maxRetries = 1;
		                waitTime = restResp == null ? 1 : restResp.getRetryDelay();
						break;
					}
					throw logAndReportFailure(type, ra, restResp, null, req, text,(pageBuilder != null && pageBuilder.getQuery().isIdentity()));
                // Exponential wait with up to one second of jitter: attempt 0 waits 1000–2000 ms,
                // attempt 3 waits 8000–9000 ms.
                case RETRY_GOOGLE:
                    waitTime = (long) (1000.0 * (Math.pow(2.0, iteration) + Math.random()));
                    retry = true;

                    break;

				// Exponential wait of 100 × 2^iteration ms capped at 5 minutes: attempt 5 waits
				// 3200 ms, attempt 12 would be 409600 ms and is cut to 300000.
				case RETRY_AWS:
				    waitTime = (long) (100.0 * Math.pow(2.0, iteration));
				    if(waitTime > 5 * 60 * 1000) {
				        waitTime = 5 * 60 * 1000;
				    }

                    retry = true;
					break;
				// Uses the native metadata's fixed delay, or 1000 ms when there is no metadata.
				case RETRY_FIXED:
                    waitTime = getMetaMap() == null  || getMetaMap().getNativeMetadata() == null ? 1000 : ((NativeMetadataAdapter) getMetaMap()
                            .getNativeMetadata()).getFixedRetryDelay();
                    retry = true;
                    break;
				// Success stops retrying and hands the event to the page builder.
				case OK:
					maxRetries = 0;
					if(pageBuilder != null) {
						pageBuilder.setRestEvent(rcs);
					}
					break;
				// Any other action is a failure: logAndReportFailure builds an I/O error when no
				// response arrived and an HTTP error otherwise.
				default:
					if(!(exchangeError instanceof IOException) && exchangeError != null) {
						exchangeError = new IOException(exchangeError);
					}
					throw logAndReportFailure(type, ra, restResp, exchangeError, req, text,(pageBuilder != null && pageBuilder.getQuery().isIdentity()));

				}
				if(retry) {

					// Retrying stops once the overall deadline has passed, even if retries remain.
					if( System.currentTimeMillis() > endTime) {
						throw echef.createWrappedError(null,
								"No valid response from " + req.getURI().toString()
										+ " after maximum retries and maximum wait time has been exceeded.");
					}

					// A wait that would cross the deadline is shortened to the time left.
					if(waitTime > 0) {
						// never wait beyond the end time
						long now = System.currentTimeMillis();
						if( now + waitTime > endTime) {
							waitTime = Math.max( 0, endTime - now);
						}
					}

					if(waitTime > 0) {
						try {
							Thread.sleep(waitTime);
						} catch (java.lang.InterruptedException ex) {
							// The interrupt flag is restored before the retry is aborted so
							// callers can still see the interruption.
							Thread.currentThread().interrupt();
							throw echef.createWrappedError(null,
									"No valid response from " + req.getURI().toString()
											+ " and retry has been aborted.");
						}
					}

				} else {
					int foundRowCount = 0;

					// Only an OK outcome is parsed; a ZERO_ROWS response is returned without
					// parsing, or a LOGIN response after RESET or REAUTHENTICATE.
					if (RestResultCode.OK == ra.getResultCode()) {
						// Fetch and parse the response using driver specific logic
						if( pageBuilder != null) {
							foundRowCount = pageBuilder.parseResponse(this, resp);
							if(rcs != null) {
								rcs.setRowCount(foundRowCount);
							}
						}
					}
					// Only SELECT rows count toward the fetch statistics.
					if(foundRowCount > 0 && type == CommandType.SELECT) {
						addWebServiceFetchCount(foundRowCount);
					}

					return restResp;
				}
			} catch (ConnectException e) {
				noLoadError = e;
				retry = true;

			} catch (NoHttpResponseException e) {
				noLoadError = e;
				retry = true;

			} catch (SocketTimeoutException e) {

				noLoadError = e;
				retry = true;

			} catch (IOException e) {

				// retry is false here, so the loop stops and handleHttpException reports this
				// error.
				noLoadError = e;
				retry = false;

			} finally {
				// The authenticator sees every attempt's response, even a null one, while the
				// subclass hook runs only when no I/O error reached this handler; the response is
				// closed each time.
				authModel.examineHttpResponse(resp, type.getGroup());
				if( noLoadError == null) {
					examineHttpResponse(resp, type.getGroup());
				}
				StringUtils.closeQuietly(resp);
			}
			// The counter rises after every attempt, including the one that triggered
			// re-authentication.
			iteration++;
		}
		// This throws for an I/O failure on the last attempt, so the retry error below is used
		// only when that attempt ended without one.
		if (noLoadError != null) {
			handleHttpException(req.getURI().toString(), noLoadError, finishTime - sendingTime);
		}

		throw reportRetryFailure(req, restResp);
	}

	/**
	 *
	 * Determine if the URL is ok to write to
	 *
	 */
	private void checkEndpointWritability(HttpRequestBase req, CommandType cmdT) {

		// A URI without a scheme is reported as file in the error.
		String scheme = req.getURI().getScheme();
		if (scheme == null) {
			scheme = "file";
		}
		// Reads are allowed; DML and login or logout commands are refused with error 9600 and
		// details naming the command, scheme and URI.
		switch (cmdT) {
			case DELETE:
			case INSERT:
			case UPDATE:
				 throw PhoenixErrorFactory.createErrorWithArgs(9600, new Object[] {"DML", cmdT.name(), scheme, req.getURI().toString()});
			case LOGIN:
			case GOODBYE:
				 throw PhoenixErrorFactory.createErrorWithArgs(9600, new Object[] {"Authentication", cmdT.name(), scheme, req.getURI().toString()});
			default:
				break;
		}
	}

	/**
	 * Synchronized so concurrent failures on one session re-open it one at a time.
	 */
	private synchronized void openOrReopen(long lastUseTimestamp, boolean isReauth) {

		 // Example: two threads snapshot time T1; the first re-authenticates and moves the time to
		 // T2, so the second sees T1 ≠ T2 and only refreshes the session state.
		 long currUseTimestamp = remoteSession == null ? openTime : remoteSession.getLastCallTime();
		/*
		  *  If 2 threads were trying to reopen, ensure only one hits the re-authenticate service
		  */
		if (lastUseTimestamp == currUseTimestamp) {
			if (isReauth) {
				authModel.reauthenticate(this);
			} else {
				authModel.authenticate(this);
				doHealthCheck();
			}
		}

		// The open time is refreshed either way; when attached, the remote session is
		// re-initialized and records its own call time.
		if(remoteSession == null) {
			openTime = System.currentTimeMillis();
		} else {
			remoteSession.initialize(this);
			openTime = remoteSession.recordCallTime();

		}
	}

	/**
	 *  Method to carry out custom handling on too many errors
	 * @param req
	 * @param resp
	 * @return the exception to throw
	 */
	public PhoenixException reportRetryFailure(HttpRequestBase req, ResultResponse resp) {
		// Hook for drivers that report exhausted retries differently; resp may be null when no
		// response ever arrived.
		return getError().createWrappedError(null,
				"No valid response from " + req.getURI().toString() + " after maximum retries has been exceeded.");
	}

	/**
	 * Builds the failure to throw and, at CONFIG level, logs the operation, action, method, URI
	 * and the resulting message.
	 */
	private PhoenixException logAndReportFailure(final CommandType type, final RestAction action,
			final ResultResponse resp, final IOException e, final HttpRequestBase msg, final String text, boolean identity) {
		PhoenixException e2;
		// Without a response, the failure is built from the I/O error; otherwise from the HTTP
		// response.
		if( resp == null) {
			e2 = reportIoFailure(action, e);
		} else {
			e2 = reportHttpFailure(type, action, resp, msg, text, identity);
		}

		AsyncLogger lb = getLogBuilder();
		if (lb.isLoggable(Level.CONFIG)) {
			lb.startLogMessage()
				.addLogPair("operation", type.toString())
				.addLogPair("action", action.toString())
				.addLogPair("method", msg.getMethod())
				.addLogPair("uri", msg.getURI().toString())
				.addLogPair("identity", identity);

			if( resp == null ) {
				lb.addLogPair("error", e == null ? "Exception" : e.getClass().getSimpleName());
			} else {
				lb.addLogPair("status", resp.getStatusCode());
			}
			if (text != null) {
				lb.addLogPair("location", text);
			}
			lb.addLogPair("exception", e2.getMessage());
			lb.log(Level.CONFIG, "doREST");
		}

		return e2;
	}

 	private void logRequest(final AsyncLogger lb, final CommandType type, final HttpRequestBase req) {
	       lb.addLogPair("Operation", type.toString());
	       // The URL is logged with credential-like query values masked.
	       lb.addLogPair(req.getMethod(), sanitizeURL(req.getURI().toString()));
	       logHeaders(lb, req.getAllHeaders());
	}

	/**
	 * Logs the status line and headers, or the exception class and message when no response
	 * arrived.
	 */
	private void logResponse(final AsyncLogger lb, final CommandType type, final HttpResponse resp, final Exception e) {
        lb.addLogPair("Operation", type.toString());
        if (resp == null) {
        	if (e != null) {
        		lb.addLogPair(e.getClass().getName(), e.getMessage());
        	}
        } else {
	        StatusLine sl = resp.getStatusLine();
	        lb.addSection("StatusLine");
	        lb.addLogPair("status", sl.getStatusCode());
	        lb.addLogPair("reason", sl.getReasonPhrase());
	        lb.addLogPair("protocol", sl.getProtocolVersion().toString());
	        lb.endSection();
	        logHeaders(lb, resp.getAllHeaders());
        }
 	}

 	private void logHeaders(final AsyncLogger lb, Header[] headers) {
 	       // Nothing is logged for a message without headers, not even an empty section.
 	       if (headers.length == 0) return;
 	       lb.addSection("Headers");
 	       for (Header h : headers) {
 	           String key = h.getName();
 	           String value = h.getValue();
 	           if (value == null) {
 	               lb.addText("[", key, "]");

 	           } else {
     	           // Credential header values are replaced, keeping only the scheme word for Basic
     	           // and Bearer. Example: "Bearer abc123" is logged as "Bearer XXXXXXXXXX".
     	           if (isAuthorizationHeader(key)) {
     	               final String type = value.split(" ")[0].toLowerCase();
     	               switch( type) {
     	               case "basic":
     	                   value = "Basic XXXXXXXXXX";
     	                   break;
     	               case "bearer":
     	                   value = "Bearer XXXXXXXXXX";
     	                   break;
     	               default:
     	                   value = "XXXXXXXXXX";
     	               }
     	           }

     	           lb.addLogPair(key, value);

 	           }
 	       }
 	       lb.endSection();
 	   }

	public static String sanitizeURL(String url) {
		int pos = url.indexOf('?');
		if (pos == -1) {
			return url;
		}

		String[] parameters = url.substring(pos + 1).split("&");
		StringBuilder buf = new StringBuilder(url.length());

		for (String param : parameters) {
			if (buf.length() == 0) {
				buf.append(url, 0, pos + 1);
			} else {
				buf.append('&');
			}
			// Keys are compared as they appear in the URL, without decoding.
			String[] nvpair = param.split("=", 2);
			String key = nvpair[0];
			if (isAuthorizationHeader(key)) {
				buf.append(key).append("=XXXXXXXXXX");
			} else {
				buf.append(param);
			}
		}
		return buf.toString();
	}

	/**
	 * Matches "authorization" or any name beginning with "x-amz-", ignoring case.
	 */
	public static boolean isAuthorizationHeader(String key) {
		 return "authorization".equalsIgnoreCase(key) ||
		            startsWithIgnoreCase(key, "x-amz-");
	}

	/**
	 * Compares characters through both upper and lower case, the same rule String.regionMatches
	 * uses when ignoring case. Example: "X-Amz-Date" starts with "x-amz-".
	 */
	public static boolean startsWithIgnoreCase(String str, String prefix) {
        final int prefix_len = prefix.length();
        if (prefix_len > str.length()) {
            return false;
        }

        for (int i = 0; i < prefix_len; ++i) {
            final char c1 = str.charAt(i);
            final char c2 = prefix.charAt(i);
            if (c1 != c2) {
                final char uc1 = Character.toUpperCase(c1);
                final char uc2 = Character.toUpperCase(c2);
                if (uc1 != uc2) {
                    final char lc1 = Character.toLowerCase(uc1);
                    final char lc2 = Character.toLowerCase(uc2);
                    if (lc1 != lc2) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

	/**
	 * @param uri          the request destination, for logging
	 * @param e            an exception to be handled
	 * @param sessionTotal milliseconds spent waiting for the response
	 */
	public void handleHttpException(final String uri, final Exception e, final long sessionTotal) {

		// Logs the failure with its stack trace and duration, then throws a matching error; it
		// returns normally only when e is null.
		String errorDetail = "";
		if (e != null) {
			StringWriter stack = new StringWriter();
			final PrintWriter writer = new PrintWriter(stack);
			e.printStackTrace(writer);
			writer.flush();
			errorDetail = "[exception=" + stack.toString() + "]";
		}

		// A call without an exception is logged at FINE, a real failure at CONFIG.
		final Level level = e == null ? Level.FINE : Level.CONFIG;
		if (getLogBuilder().isLoggable(level)) {
			getLogBuilder().startLogMessage()
			.addLogPair("uri", uri)
			.addLogPair("e", errorDetail)
			.addLogPair("duration", sessionTotal)
			.log(level, "PhoenixSession.doREST");
		}

		// JSON mapping or parse errors and illegal states become wrapped errors carrying the URI.
		if (e instanceof JsonMappingException || e instanceof JsonParseException || e instanceof IllegalStateException) {
			throw getError().createWrappedError(e, uri);
		}

		// Any other I/O error becomes a socket error; the remaining exceptions become generic
		// errors.
		if (e instanceof IOException) {
			throw getError().createSocketError((IOException) e, e.getMessage(), "[uri=" + uri + "]", false);
		}

		if (e != null) {
			throw getError().createGenericError(e);
		}
	}

	/**
	 * Convert a REST failure code into a PhoenixException.
	 *
	 * @param type         the type of REST operation which failed
	 * @param action       the RestAction for the outcome
	 * @param resp         the response to convert
	 * @param req          the method that initiated the request
	 * @param text         a message describing what went wrong
	 * @return a PhoenixException describing the failure
	 *
	 */
	public PhoenixException reportHttpFailure(final CommandType type, final RestAction action, final ResultResponse resp,
			final HttpRequestBase req, final String text, boolean identity) {

		// The action formats the message from the response; subclasses can override how HTTP
		// failures are reported.
		String message = action.formatMessage(resp);
		return getError().createRestHttpError(req,resp, message);
	}

	private PhoenixException reportIoFailure(final RestAction action, final IOException noLoadError) {
		PhoenixException e;
		// The action's message is used when it gives one; otherwise the exception's own message.
		String message = action.formatMessage((ResultResponse) null);
		e = PhoenixErrorFactory.createIoErrorWithMessage(noLoadError, message == null ? noLoadError.getMessage()
				: message);

		return e;
	}

	/**
	 * Builds the header from a fixed prefix and the driver name; doRESTImpl calls this only when
	 * the request has no User-Agent.
	 */
	public void applyUserAgent(HttpRequestBase method) {
		method.setHeader("User-Agent", "Acme Labs " + connectionSource.getDriver() + " Driver");

	}

    /**
     * Called before the first send and again after a reset or re-authentication; the base version
     * leaves the request unchanged.
     */
    public void adjustHttpMethod(HttpRequestBase method, CommandType type) {
    }

    /**
     * Called after each attempt that reached this point without an I/O error; the base version
     * ignores the response.
     */
    public void examineHttpResponse(CloseableHttpResponse resp, CommandType type) {
    }


    public AbstractCall getRequest() {
        return remoteSession;
    }

    public Authenticator getAuthenticationModel() {
        return authModel;
    }

    /**
     * The native metadata's connection properties fill pattern placeholders when metadata is
     * available; otherwise only the session options are used.
     */
    @Override
    public String buildStringFromPattern(String[] pattern) {
		NativeMetadataAdapter ma = getMetaMap() == null ? null : (NativeMetadataAdapter) getMetaMap().getNativeMetadata();
		return sessionOptions.buildFromPattern(pattern, ma == null ? null : ma::getConnectionProperty);
	}

    public DefaultValueResolver getPathSelector() {
        return null;
    }

	public String buildStringFromOption(String optName) {
		NativeMetadataAdapter ma = getMetaMap() == null ? null : (NativeMetadataAdapter) getMetaMap().getNativeMetadata();
		return sessionOptions.buildFromOption(optName, ma == null ? null : ma::getConnectionProperty);

	}

	/**
	 * True only for a client session whose URL type is S_JDBC; false without a client session.
	 */
	public boolean isCloudDbPersistenceEnabled() {
		ClientSession clientSession = catalog.getSession();
		if(clientSession != null) {
			return clientSession.getUrlType() == DatabaseURLType.S_JDBC;
		}

		return false;
	}

	/**
	 * Requires a client session on the catalog.
	 */
	public FilePersistence getFilePersistence() {
	    return catalog.getSession().getFilePersistence();

	}

	/**
	 * Forward parameters to debugging record file if requested
	 */

	private void writeDebugRecordEntry(final HttpRequestBase httpRequest, final CommandType commandType,
			final String sql, final long sendingTime, final CloseableHttpResponse response, final CachedResponseStream data)
			throws IOException {
		// Recording is off when no DebugRecord option was given.
		if (debugRecordFile == null) {
			return;
		}
		final String id = getConnectionId();
		// Records and replays share one sequence per connection id, so a playback replays
		// exchanges in the order they were recorded.
		final int thisRecord = DebugRecordFiles.nextReplayIndex(id);
		final ByteBuilder bb = DebugRecordFiles.captureExchange(id, commandType, sendingTime, sql, httpRequest, response, restEvents == null, data, connectionSource);
		// A directory gets one snapshot file per exchange; a plain file collects all exchanges,
		// written with the record password.
		if (debugRecordFile.isDirectory()) {
			DebugRecordFiles.writeSnapshotFile(debugRecordFile, thisRecord, bb);
		} else {
			DebugRecordFiles.appendRecord(debugRecordFile, debugRecordPassword, thisRecord, bb);
		}
	}

	/**
	 * Search the classpath for a resource supplied by the driver.
	 *
	 * A leading forward slash is prepended, a leading "res:" prefix is removed,
	 * and extra leading slashes are ignored.
	 *
	 * @param path a "simple" name
	 */

	public URL getResourceURL(String path) {
	    // Uses this session's factory and logger so the driver's own class is searched first.
	    return getResourceURL(connectionSource, logBuilder, path);
	}

	public InputStream getResourceStream(String path) {
	    return getResourceStream(connectionSource, logBuilder, path);
	}

	 /**
	  * Looks in the driver class, then the thread's context class loader, then this class; each
	  * lookup is logged at FINE.
	  */
	 public static URL getResourceURL(FactoryAPI api, LoggerAPI logger,
     		String name) {
	        // A missing factory or logger is taken from the current Session, when there is one.
	        if(api == null || logger == null) {
	            Session ses = Session.current();
	            if(ses != null) {
	                if(api == null ) {
	                    api = (AbstractDriver) ses.storage.getAt(0).getFactory();
	                }

	                if(logger == null ) {
	                    logger = ses.getLogBuilder();
	                }
	            }
	        }

			// An empty name finds nothing.
			if (StringUtils.isEmpty(name)) {
				return null;
			}
			// Example: "res:\\img\\a.png" becomes "/img/a.png", an absolute name for
			// Class.getResource.
			name = cleanName(name);
			URL ris = null;

			Class<?> clsLoader = null;
			if (api != null) {
				clsLoader = MetaDatabase.findDriverClass(api.getDriver());
			}

			if (clsLoader != null) {
				ris = clsLoader.getResource(name);
				if (logger != null && logger.isFineLoggable()) {
					logger.startLogMessage().addLogPair("context", clsLoader.toString())
							.addLogPair("loader", clsLoader.getClassLoader().toString()).addLogPair("name", name);
					if (ris != null) {
						logger.addLogPair("url", ris.toString());
					}
					logger.log(Level.FINE, "PhoenixSession.getResourceURL");
				}
			}
			if (ris == null) {
				ris = Thread.currentThread().getContextClassLoader().getResource(name);
				if (logger != null && logger.isFineLoggable()) {
					logger.startLogMessage().addLogPair("context", "<current thread>")
							.addLogPair("loader", Thread.currentThread().getContextClassLoader().toString())
							.addLogPair("name", name);
					if (ris != null) {
						logger.addLogPair("url", ris.toString());
					}
					logger.log(Level.FINE, "PhoenixSession.getResourceURL");
				}
				if (ris == null) {
					ris = AbstractPhoenixSession.class.getResource(name);
					if (logger != null && logger.isFineLoggable()) {
						logger.startLogMessage().addLogPair("context", AbstractPhoenixSession.class.toString())
								.addLogPair("loader", AbstractPhoenixSession.class.getClassLoader().toString())
								.addLogPair("name", name);
						if (ris != null) {
							logger.addLogPair("url", ris.toString());
						}
						logger.log(Level.FINE, "PhoenixSession.getResourceURL");
					}
				}
			}
			return ris;
		}



	/**
	 * Stream variant of getResourceURL with the same search order; the caller owns and must close
	 * the returned stream.
	 */
	public static InputStream getResourceStream(AbstractDriver api, AsyncLogger logger,

		String name) {

	    // The name is checked and cleaned before the factory and logger are filled in from the
	    // current Session.
	    if(StringUtils.isEmpty(name)) {
			return null;
		}

	    name = cleanName(name);

	    if(api == null || logger == null) {
            Session ses = Session.current();
            if(ses != null) {
                if(api == null ) {
                    api = (AbstractDriver) ses.storage.getAt(0).getFactory();
                }

                if(logger == null ) {
                    logger = ses.getLogBuilder();
                }
            }
        }

		InputStream ris = null;

		Class<?> clsLoader = null;
		if (api != null) {
			clsLoader = MetaDatabase.findDriverClass(api.getDriver());
		}

		if (clsLoader != null) {
			ris = clsLoader.getResourceAsStream(name);
			logResourceStream(logger, clsLoader, clsLoader.getClassLoader(), name, ris);
		}
		if (ris == null) {
			final ClassLoader loader = Thread.currentThread().getContextClassLoader();
			ris = loader.getResourceAsStream(name);
			logResourceStream(logger, null, loader, name, ris);

			if (ris == null) {
				ris = AbstractPhoenixSession.class.getResourceAsStream(name);
				logResourceStream(logger, AbstractPhoenixSession.class, AbstractPhoenixSession.class.getClassLoader(), name, ris);
			}
		}
		return ris;
	}


	/**
	 * Logs where a resource was searched and, when found, the stream's class and hash code.
	 */
	private static void logResourceStream(AsyncLogger lb, Class<?> clsLoader, ClassLoader loader, String name,
			InputStream ris) {
		if(lb != null && lb.isFineLoggable()) {
			lb.startLogMessage()
				.addLogPair("context", clsLoader == null ? "<current thread>" : clsLoader.getName())
				.addLogPair("loader", loader.toString())
				.addLogPair("name", name);
			if (ris != null) {
				lb.addLogPair("is", String.format("%s@%d", ris.getClass().getName(), ris.hashCode()));
			}
			lb.log(Level.FINE, "PhoenixSession.getResourceStream");
            }
	}

	/**
	 * False whenever no RecordRESTEntities pattern was configured.
	 */
	public boolean recordRestEntity( String sql) {
		return restEntityPattern != null && restEntityPattern.matcher(sql).matches();
	}



	/**
	 * Produces a name with exactly one leading slash, no "res:" prefix and backslashes turned into
	 * slashes. Example: "//a\\b" becomes "/a/b".
	 */
	private static String cleanName(String name) {
		final int len = name.length();
		// One extra character leaves room for the leading slash added below.
		final char[] temp = new char[len + 1];
		int jx = 0;
		temp[jx++] = '/';

		int ix = 0;
		if (name.startsWith("res:")) {
			ix += 4;
		}
		while (ix < len && (name.charAt(ix) == '/' || name.charAt(ix) == '\\')) {
			++ix;
		}

		while (ix < len) {
			char c = name.charAt(ix++);
			if (c == '\\') {
				c = '/';
			}
			temp[jx++] = c;
		}
		return new String(temp, 0, jx);
	}


	////// DATA PAGE METHODS

	private boolean useDataPage = false;
	// Active data page
	private DataChangeTracker dataPage = null;


	/**
	 * Only stores the flag; this class does not read it elsewhere.
	 */
	public void setUseDataPage(boolean u) {
		useDataPage = u;
	}

	public boolean getUseDataPage() {
		return useDataPage;
	}


	@Override
	public void setDataPage(DataChangeTracker dataPage2) {
		// Replacing the active page with a different one, or with null, commits the old one first;
		// setting the same page again commits nothing.
		if(this.dataPage != null && dataPage != dataPage2) {
			// Flush current datapage if we are overwriting it
			this.dataPage.commit();
		}

		this.dataPage = dataPage2;
	}

	@Override
	public DataChangeTracker getDataPage() {
		return this.dataPage;
	}


	public boolean needNativeMetadataRefresh(String name) {
		return false;
	}


	public void loadDynamicNativeMetaData() {
		return;
	}

	/**
	 * Appends the value's text form, as a literal when forLiteral is true, and returns the same
	 * builder for chaining.
	 */
	public ByteBuilder createRaw(ByteBuilder sb, DataValue dv, boolean forLiteral) {
		sb.appendText(dv.appendValue(new StringBuilder(), forLiteral).toString());
		return sb;
	}

	/**
	 * Allows a driver to override the ColumnMetadata of a field at run time.
	 *
	 * @param field the native field
	 * @return the overriding ColumnMetadata, or null for none
	 */
	public ColumnMetadata getTypeOverride(NativeField field) {
		return null;
	}


}
