/*
 * Builds one Apache HttpClient from the connection options (timeouts, NTLM or Basic credentials,
 * proxy, compression) and hands it to an Olingo V4 client through the HttpClientFactory callbacks,
 * while also holding an Olingo V2 client for subclasses. connect logs in when the authentication
 * model asks for it, then computes an auth header name and value that AuthHeaderInterceptor stamps
 * onto each outgoing request. Each execute-style method runs its request once. If the failure
 * message contains "401 Unauthorized" and OAuth2 is in use with no fixed access token, it
 * refreshes the token and retries exactly once; other failures become ProcessingException codes.
 * connect must run before requests so the header fields are filled.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import com.fasterxml.jackson.core.JsonParseException;
import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.olingo.client.api.Configuration;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.apache.olingo.client.api.communication.header.ODataPreferences;
import org.apache.olingo.client.api.communication.request.batch.BatchManager;
import org.apache.olingo.client.api.communication.request.batch.ODataBatchRequest;
import org.apache.olingo.client.api.communication.request.cud.CUDRequestFactory;
import org.apache.olingo.client.api.communication.request.cud.ODataDeleteRequest;
import org.apache.olingo.client.api.communication.request.cud.ODataEntityCreateRequest;
import org.apache.olingo.client.api.communication.request.cud.ODataEntityUpdateRequest;
import org.apache.olingo.client.api.communication.request.retrieve.EdmMetadataRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataEntityRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataEntitySetRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataRawRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataValueRequest;
import org.apache.olingo.client.api.communication.request.retrieve.RetrieveRequestFactory;
import org.apache.olingo.client.api.communication.response.ODataBatchResponse;
import org.apache.olingo.client.api.communication.response.ODataDeleteResponse;
import org.apache.olingo.client.api.communication.response.ODataEntityCreateResponse;
import org.apache.olingo.client.api.communication.response.ODataEntityUpdateResponse;
import org.apache.olingo.client.api.communication.response.ODataRawResponse;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.http.HttpClientFactory;
import org.apache.olingo.client.api.serialization.ODataDeserializerException;
import org.apache.olingo.client.api.uri.URIBuilder;
import org.apache.olingo.client.core.ODataClientFactory;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.ep.EntityProviderException;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.ep.feed.ODataFeed;
import org.apache.olingo.odata2.api.processor.ODataErrorContext;
import org.apache.olingo.odata2.client.api.edm.ClientEdm;
import org.apache.olingo.odata2.client.api.ep.Entity;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.BaseSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ProcessingException;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth.AuthenticationModel;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth.AuthenticationType;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth.OAuth2AuthenticationModel;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.StreamUtils;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.ConnectionOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract class providing methods for making OData API calls. This acts as a wrapper for OData V4 and ODataV2 clients. 
 */
public abstract class AbstractODataClient extends Request implements HttpClientFactory, ODataConnectionProps {

	protected ODataSession serviceConfig;

	/**
	 * Shared context carrying the credentials provider; getHttpContext returns this same instance.
	 */
	final HttpClientContext clientContext;
	final CloseableHttpClient httpClient;
	/**
	 * A basic manager keeps a single connection, so requests through httpClient are serialised
	 * over it; disconnect closes it.
	 */
	final BasicHttpClientConnectionManager connectionManager;
	final ODataClient odataClient;
	protected org.apache.olingo.odata2.client.api.ODataClient odata2Client;
	final RetrieveRequestFactory retrieveRequestFactory;
	final ConnectionOptions options;
	final AuthenticationModel authenticationModel;
	final String authenticationMethod;

	/**
	 * Set only in the constructor: true for NTLM, or when the service cannot take chunked bodies;
	 * read by requiresRepeatableHttpBodyEntry and used to turn off Olingo chunking.
	 */
	protected boolean requiresRepeatableBody;
	private static final List<String> ntlmAuthSchemes = Collections.unmodifiableList(Arrays.asList("NTLM"));
	private static final String DEFAULT_AUTH_HEADER = "Authorization";
	/**
	 * Auth header state written by configureAuthHeader and retryAfterUnauthorized and read by
	 * AuthHeaderInterceptor; while either is null the interceptor leaves requests untouched.
	 */
	String authHeaderName = null;
	String authHeaderValue = null;
	/**
	 * Raised by retryAfterUnauthorized and cleared by the interceptor on the next request it
	 * processes, so only that one request gets its headers rebuilt.
	 */
	boolean authRetried = false;
	/**
	 * Milliseconds, used for the connect, connection-request and socket timeouts alike.
	 */
	private int wsTimeout;

	protected AbstractODataClient(ODataSession serviceConfig) {
		super(serviceConfig);
		this.serviceConfig = serviceConfig;
		options = serviceConfig.getOptions();
		authenticationModel = getAuthenticationModel();
		authenticationMethod = options.getString("authenticationMethod");
		Integer timeout = options.getInteger("WSTimeout");
		// The option is in seconds: a WSTimeout of 30 gives 30000 ms for all three timeouts below.
		this.wsTimeout = timeout * 1000;
		clientContext = HttpClientContext.create();
		connectionManager = new BasicHttpClientConnectionManager();
		HttpClientBuilder b = HttpClients.custom();
		b.setConnectionManager(connectionManager);
		CredentialsProvider provider = new BasicCredentialsProvider();
		clientContext.setCredentialsProvider(provider);
		boolean isNtlm = authenticationMethod.equalsIgnoreCase("NTLM");
		boolean isBasic= authenticationMethod.equalsIgnoreCase("Basic");
		String user = null;
		char[] password = null;
		RequestConfig.Builder builder = RequestConfig.custom().setConnectTimeout(this.wsTimeout).setConnectionRequestTimeout(this.wsTimeout).setSocketTimeout(this.wsTimeout);
		// Basic gets no target credentials here unless a proxy is set (see configureProxy);
		// otherwise it is sent as a header from configureAuthHeader. Basic leaves
		// requiresRepeatableBody false whatever the chunking support.
		if (isNtlm || isBasic) {
			user = options.getString("User");
			password = options.getSecret("Password");
			if (isNtlm) {
				String domain = options.getString("NTLMDomain");
				// NTLM credentials apply to any host and port, and NTLM is made the preferred
				// target scheme. Its challenge exchange can resend a request, so bodies must be
				// repeatable.
				provider.setCredentials(AuthScope.ANY,new NTCredentials(user, null == password ? null : new String(password), null, domain));
				builder.setTargetPreferredAuthSchemes(ntlmAuthSchemes);
				this.requiresRepeatableBody = true;
			}
		} else {
			// For OAuth2, HTTPHeader and other methods, bodies only need to be repeatable when the
			// service cannot accept chunked transfer.
			this.requiresRepeatableBody = !serviceConfig.supportsHttpChunking();
		}
		b.setDefaultRequestConfig(builder.build());
		// Must run before b.build(), since it may set the proxy and add credentials to the same
		// provider.
		configureProxy(provider, b, isBasic,user,password);
		// Compression stays on only when the option equals "Compress", ignoring case; any other
		// value turns it off.
		if (!options.getString("WSCompressData").equalsIgnoreCase("Compress")) {
			b.disableContentCompression();
		}
		// Appended to the end of the request interceptor chain, so the header it sets replaces any
		// same-named header added earlier.
		b.addInterceptorLast(new AuthHeaderInterceptor());
		httpClient = b.build();

		odataClient = ODataClientFactory.getClient();
		retrieveRequestFactory = odataClient.getRetrieveRequestFactory();
		Configuration config = odataClient.getConfiguration();
		// Olingo now asks this object for an HttpClient on each V4 request; create always hands
		// back the shared httpClient.
		config.setHttpClientFactory(this);
		config.setContinueOnError(true);
		if (requiresRepeatableBody) {
			// Olingo chunking is left at its default unless a repeatable body is required.
			config.setUseChuncked(false);
		}
		odata2Client = org.apache.olingo.odata2.client.api.ODataClient.newInstance();

	}

	/**
	 * Replaces the auth header on every request once a name and value exist. On the first request
	 * after a token refresh it also rebuilds every header as a single value per name. Because a
	 * HashMap keyed by name is used, duplicate header names keep only the last value seen.
	 */
	class AuthHeaderInterceptor implements HttpRequestInterceptor {
		@Override
		public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
			if (authHeaderName != null && authHeaderValue != null) {
				request.removeHeaders(authHeaderName);
				if (authRetried) {
					Header[] allHeaders = request.getAllHeaders();
					Map<String,String> map = new HashMap<>();
					for (Header h : allHeaders) {
						map.put(h.getName(), h.getValue());
					}
					for (Map.Entry<String, String> entry : map.entrySet()) {
						String key = entry.getKey();
						request.removeHeaders(key);
						request.setHeader(key, entry.getValue());
					}
					authRetried = false;
				}
				request.setHeader(authHeaderName, authHeaderValue);
			}
		}

	}
	
	

	/**
	 * Order matters: login must fill the model's token before configureAuthHeader reads it, and
	 * the header must be in place before validateConnection sends its request.
	 */
	@Override
	public void connect(BaseSession session) {
		if (authenticationModel.requiresLogin()) {
			authenticationModel.login(session);
		}
		configureAuthHeader();
		((ODataSession) session).validateConnection();
	}

	/**
	 * Only the connection manager is closed; httpClient and clientContext are left as they are.
	 */
	@Override
	public void disconnect(BaseSession session) {
		connectionManager.close();

	}

	/**
	 * OAuth2 takes the header value from the session's builder and always uses "Authorization".
	 * Basic encodes user:password, so user "a" and password "b" give "a:b", then "Basic YTpi"; a
	 * null password encodes as "a:". Basic and HTTPHeader use the AuthHeader option as the name,
	 * falling back to "Authorization". Any other method, such as NTLM, leaves the fields
	 * untouched.
	 */
	private void configureAuthHeader() {
		if (authenticationModel != null && authenticationModel.getType() == AuthenticationType.OAuth2) {
			String token = ((OAuth2AuthenticationModel) getAuthenticationModel()).getToken("AccessToken");
			authHeaderValue = serviceConfig.buildOAuth2HeaderValue(token);
			authHeaderName = DEFAULT_AUTH_HEADER;
		} else if (authenticationMethod.equalsIgnoreCase("Basic")) {
			String user = options.getString("User");
			char[] password = options.getSecret("Password");
			// getBytes uses the platform default charset, so non-ASCII credentials encode
			// according to the JVM's setting.
			byte[] encoded = Base64.encodeBase64((user + ":" + (password == null ? "" : new String(password))).getBytes());
			String token = new String(encoded);
			authHeaderValue = "Basic " + token;
			authHeaderName = options.getString("AuthHeader");
			if (authHeaderName == null) {
				authHeaderName = DEFAULT_AUTH_HEADER;
			}
		} else if (authenticationMethod.equalsIgnoreCase("HTTPHeader")) {
			authHeaderName = options.getString("AuthHeader");
			if (authHeaderName == null) {
				authHeaderName = DEFAULT_AUTH_HEADER;
			}
			// The SecurityToken secret is sent verbatim as the header value, with no scheme
			// prefix.
			authHeaderValue = new String(options.getSecret("SecurityToken"));
		}
		authRetried = false;
	}

	/**
	 * Detects a 401 only by matching text in the exception message. It returns true just for
	 * OAuth2 without an AccessToken option; after a refresh it updates the header value and sets
	 * authRetried. Basic, HTTPHeader and NTLM failures return false, so callers throw instead of
	 * retrying.
	 */
	boolean retryAfterUnauthorized(Exception e) {
		String msg = e.getMessage();
		if (msg != null && msg.contains("401 Unauthorized")) {
			if (this.authenticationModel != null) {
				if (authenticationModel.getType() == AuthenticationType.OAuth2) {
					// only refresh when no fixed access token was supplied in the options
					char[] token = options.getSecret("AccessToken");
					if (token == null) {
						OAuth2AuthenticationModel model =  (OAuth2AuthenticationModel) this.getAuthenticationModel();
						model.refreshToken(serviceConfig);
						String newToken = model.getToken("AccessToken");
						authHeaderValue = serviceConfig.buildOAuth2HeaderValue(newToken);
						authRetried = true;
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * An Olingo client error with status 401 maps to code 9510 whatever errorCode was passed; any
	 * other exception, or a missing status line, uses errorCode. Both keep the exception message.
	 */
	ProcessingException buildError(Exception ex, int errorCode) {
		if (ex instanceof ODataClientErrorException) {
			ODataClientErrorException olingoException = (ODataClientErrorException) ex;
			if (olingoException.getStatusLine() != null) {
				if (olingoException.getStatusLine().getStatusCode() == 401) {
					return ErrorFactory.create(messageContext, ex, 9510, ex.getMessage());
				}
			}
		}
		return ErrorFactory.create(messageContext, ex, errorCode, ex.getMessage());

	}

	/**
	 * Returns true when the message shows an HTML body ('<' where JSON was expected), a Jackson
	 * parse error or an HTTP 500. It also returns true for an ODataDeserializerException, or when
	 * a JsonParseException appears anywhere in the cause chain. Only getEntitySet uses it, and
	 * such errors are reported as connection errors rather than retried.
	 */
	private boolean isDeserializationError(Exception ex) {
		if (ex == null) {
			return false;
		}
		String msg = ex.getMessage();
		if (msg == null) {
			return false;
		}
		if (msg.contains("Unexpected character ('<' (code 60))") || msg.contains("JsonParseException")
				|| msg.contains("HTTP/1.1 500 Internal Server Error")) {
			return true;
		} else {
			// check for specific exception types here
			if (ex instanceof ODataDeserializerException) {
				return true;
			}
			// look for JSON parse errors from Jackson deserialiser
			Throwable cause = ex.getCause();
			// The cause != ex test stops the walk when a cause points back to the exception
			// itself.
			while ((cause != null) && cause != ex) {
				if (cause instanceof JsonParseException) {
					return true;
				}
				cause = cause.getCause();
			}
		}
		return false;
	}

	/**
	 * Code 9511 with no extra message text; the uri argument does not reach the error.
	 */
	private ProcessingException buildConnectionError(Exception ex, URI uri) {
		return ErrorFactory.create(messageContext, ex, 9511);
	}

	/**
	 * Does nothing unless both proxyHost and proxyPort are set. Proxy credentials are scoped to
	 * that host and port and added only when proxyUser is non-empty.
	 */
	void configureProxy(CredentialsProvider provider, HttpClientBuilder b, boolean basic, String userName, char[] password) {

		String host = options.getString("proxyHost");
		Integer port = options.getInteger("proxyPort");
		String proxyUser = options.getString("proxyUser");
		char[] proxyPassword = options.getSecret("proxyPassword");
		if (host != null && port != null) {
			if (!StreamUtils.isEmpty(proxyUser)) {
				provider.setCredentials(new AuthScope(host, port), 
						new UsernamePasswordCredentials(proxyUser, proxyPassword == null ? null : new String (proxyPassword)));
			}
			b.setProxy(new HttpHost(host, port));
			// With Basic through a proxy, the target credentials are scoped to the service host. A
			// URL without an explicit port gives getPort() -1, which AuthScope treats as any port;
			// a URL that cannot be parsed falls back to AuthScope.ANY.
			if (basic && (userName != null || password != null)) {
				AuthScope authScope;
				try {
					String url = this.serviceConfig.getBaseServiceUrl();
					if (url == null) {
						url = options.getString("servername");
					}
					URI uri = new URI(url);
					int targetPort = uri.getPort();
					authScope = new AuthScope(uri.getHost(), targetPort);
				} catch (URISyntaxException e) {
					authScope = AuthScope.ANY;
				}
				provider.setCredentials(authScope, new UsernamePasswordCredentials(userName, 
						password == null ? null : new String (password)));

			}
		}

	}

	/**
	 * Builds V4 URIs; newUriBuilder below is the V2 counterpart.
	 */
	public URIBuilder getOData4URIBuilder(String url) {
		return odataClient.newURIBuilder(url);
	}

	/**
	 * Requests JSON without metadata, adds a Prefer max page size of session.fetchSize only when
	 * the session has a maxPageSizeHeader, and then lets the session adjust the request.
	 * Deserialization failures are thrown as 9511 without a retry; a 401 eligible for refresh is
	 * retried once; everything else becomes 9502.
	 */
	public ClientEntitySet getEntitySet(URI uri, ODataSession session) {
		ODataEntitySetRequest<ClientEntitySet> req = retrieveRequestFactory.getEntitySetRequest(uri);
		req.setFormat(ContentType.JSON_NO_METADATA);
		if (session.maxPageSizeHeader != null) {
			ODataPreferences prefs = new ODataPreferences();
			prefs.maxPageSize(session.fetchSize);			
			req.setPrefer(prefs.maxPageSize(session.fetchSize));
		}
		// Called after the format and Prefer are set, so session changes can override them.
		session.customizeRequest(req);

		ClientEntitySet entitySet;
		try {
			ODataRetrieveResponse<ClientEntitySet> resp = req.execute();
			entitySet = resp.getBody();
		} catch (Exception e) {
			if (isDeserializationError(e)) {
				throw buildConnectionError(e, uri);
			} else if (retryAfterUnauthorized(e)) {

				try {
					ODataRetrieveResponse<ClientEntitySet> resp = req.execute();
					entitySet = resp.getBody();
				} catch (Exception e2) {
					throw buildError(e2, 9502);
				}
			} else {
				throw buildError(e, 9502);
			}
		}
		// Counted only on success, and a retried call counts once.
		incrementWebServiceCallCount(false);
		return entitySet;

	}


	/**
	 * Same single-retry pattern as getEntitySet, but there is no deserialization check and no
	 * page-size preference.
	 */
	public ClientEntity getEntity(URI uri, ODataSession session) {
		ODataEntityRequest<ClientEntity> req = retrieveRequestFactory.getEntityRequest(uri);
		req.setFormat(ContentType.JSON_NO_METADATA);
		session.customizeRequest(req);
		ClientEntity entity;
		try {
			ODataRetrieveResponse<ClientEntity> resp = req.execute();
			entity = resp.getBody();
		} catch (Exception e) {
			if (retryAfterUnauthorized(e)) {
				try {
					ODataRetrieveResponse<ClientEntity> resp = req.execute();
					entity = resp.getBody();
				} catch (Exception e2) {
					throw buildError(e2, 9502);
				}
			} else {
				throw buildError(e, 9502);
			}
		}
		incrementWebServiceCallCount(false);
		return entity;

	}

	/**
	 * No format is set here, so the value request keeps Olingo's default and whatever
	 * customizeRequest applies.
	 */
	ClientPrimitiveValue getPrimitiveValue(URI uri, ODataSession session) {
		ODataValueRequest req = retrieveRequestFactory.getValueRequest(uri);
		session.customizeRequest(req);
		ClientPrimitiveValue entity;
		try {
			entity = req.execute().getBody();
		} catch (Exception e) {
			if (retryAfterUnauthorized(e)) {
				try {
					entity = req.execute().getBody();
				} catch (Exception e2) {
					throw buildError(e2, 9502);
				}
			} else {
				throw buildError(e, 9502);
			}
		}
		incrementWebServiceCallCount(false);
		return entity;

	}

	/**
	 * Metadata failures use code 9505, or 9510 for a 401 seen by buildError.
	 */
	public Edm getMetadata(String url, ODataSession session) {
		EdmMetadataRequest req = retrieveRequestFactory.getMetadataRequest(url);
		session.customizeRequest(req);		
		Edm body = null;
		try {
			body = req.execute().getBody();
		} catch (Exception e) {
			if (retryAfterUnauthorized(e)) {
				try {
					body = req.execute().getBody();
				} catch (Exception e2) {
					throw buildError(e2, 9505);
				}
			} else {
				throw buildError(e, 9505);
			}

		}
		incrementWebServiceCallCount(false);
		return body;

	}
	
	public ClientObjectFactory getObjectFactory() {
		return this.odataClient.getObjectFactory();
	}

	public CUDRequestFactory getCUDRequestFactory() {
		return this.odataClient.getCUDRequestFactory();
	}

	/**
	 * Re-executes the same request object on retry; failures use code 9500, or 9510 for a 401.
	 * Update and delete below follow the same pattern.
	 */
	public ODataEntityCreateResponse<ClientEntity> executeCreate(ODataEntityCreateRequest<ClientEntity> request, ODataSession session) {
		ODataEntityCreateResponse<ClientEntity> response = null;
		session.customizeRequest(request);
		try {
			response = request.execute();
		} catch (Exception e) {
			if (retryAfterUnauthorized(e)) {
				try {
					response = request.execute();
				} catch (Exception e2) {
					throw buildError(e2, 9500);
				}
			} else {
				throw buildError(e, 9500);
			}

		}
		incrementWebServiceCallCount(false);
		return response;
	}

	public ODataEntityUpdateResponse<ClientEntity> executeUpdate(ODataEntityUpdateRequest<ClientEntity> request, ODataSession session) {
		ODataEntityUpdateResponse<ClientEntity> response = null;
		session.customizeRequest(request);
		try {
			response = request.execute();
		} catch (Exception e) {
			if (retryAfterUnauthorized(e)) {
				try {
					response = request.execute();
				} catch (Exception e2) {
					throw buildError(e2, 9500);
				}
			} else {
				throw buildError(e, 9500);
			}

		}
		incrementWebServiceCallCount(false);
		return response;
	}

	public ODataDeleteResponse executeDelete(ODataDeleteRequest request, ODataSession session) {
		ODataDeleteResponse response = null;
		session.customizeRequest(request);
		try {
			response = request.execute();
		} catch (Exception e) {
			if (retryAfterUnauthorized(e)) {
				try {
					response = request.execute();
				} catch (Exception e2) {
					throw buildError(e2, 9500);
				}
			} else {
				throw buildError(e, 9500);
			}

		}
		incrementWebServiceCallCount(false);
		return response;
	}

	public ODataBatchRequest getBatchRequest(String url) {
		return odataClient.getBatchRequestFactory().getBatchRequest(url);
	}

	/**
	 * Unlike the other execute methods there is no customizeRequest call; the retry asks the same
	 * BatchManager for its response a second time.
	 */
	public ODataBatchResponse executeBatch(BatchManager manager) {
		ODataBatchResponse response = null;
		try {
			response = manager.getResponse();
		} catch (Exception e) {
			if (retryAfterUnauthorized(e)) {
				try {
					response = manager.getResponse();
				} catch (Exception e2) {
					throw buildError(e2, 9500);
				}
			} else {
				throw buildError(e, 9500);
			}

		}
		incrementWebServiceCallCount(false);
		return response;
	}

	public ODataRawRequest getRawRequest(URI uri) {
		return retrieveRequestFactory.getRawRequest(uri);
	}


	/**
	 * Raw requests share the retrieve error code 9502.
	 */
	public ODataRawResponse executeRaw(ODataRawRequest request, ODataSession session) {
		ODataRawResponse response = null;
		session.customizeRequest(request);
		try {
			response = request.execute();
		} catch (Exception e) {
			if (retryAfterUnauthorized(e)) {
				try {
					response = request.execute();
				} catch (Exception e2) {
					throw buildError(e2, 9502);
				}
			} else {
				throw buildError(e, 9502);
			}

		}
		incrementWebServiceCallCount(false);
		return response;
	}

	/* (non-Javadoc)
	 * @see org.apache.olingo.client.api.http.HttpClientFactory#create(org.apache.olingo.commons.api.http.HttpMethod, java.net.URI)
	 */
	@Override
	public HttpClient create(HttpMethod method, URI uri) {
		// Method and URI are ignored; every Olingo request shares one client, its connection
		// manager and its default request configuration.
		return this.httpClient;
	}

	/* (non-Javadoc)
	 * @see org.apache.olingo.client.api.http.HttpClientFactory#close(org.apache.http.client.HttpClient)
	 */
	@Override
	public void close(HttpClient client) {
		//do nothing as the client isn't tied to this request		
	}

	/* (non-Javadoc)
	 * @see com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.Request#getHttpContext()
	 */
	@Override
	public HttpContext getHttpContext() {
		return this.clientContext;
	}

	public boolean requiresRepeatableHttpBodyEntry() {
		// Whether request bodies must be repeatable (NTLM, or chunking off); fixed in the constructor.
		return this.requiresRepeatableBody;
	}
	
	/**
	 * The V2 read and write operations below are left to subclasses, which supply their own
	 * transport on top of odata2Client and the shared settings.
	 */
	public abstract ClientEdm getClientEdm(String authQualifier);
	
	public abstract InputStream readStream(URI uri, ODataSession session);
	
	public abstract ODataFeed getFeed(URI uri, ODataSession session, EdmEntitySet entitySet);
	
	public ODataSession getServiceConfig() {
		return serviceConfig;
	}
	
	public abstract String readResponseText(URI uri);

	public abstract ODataEntry createEntry(Entity entry, URI uri, String etag, EdmEntitySet entitySet);

	public abstract void updateEntry(Entity entry, URI entitySet, String string, EdmEntitySet entitySetMetadata);

	public abstract void deleteEntry(URI uri, String etag);
	
	/**
	 * Builds OData V2 URIs with odata2Client, alongside the V4 builder above.
	 */
	public org.apache.olingo.odata2.client.api.uri.URIBuilder newUriBuilder(String serviceRoot) {
		return odata2Client.uriBuilder(serviceRoot);
	}



	public abstract String readBodyText(URI uri);
	
	public abstract String[] getHeaderValues(URI uri);

	/**
	 * @return the callCount
	 */
	public abstract int getCallCount();


	/**
	 * Header names shared with subclasses; AUTHORIZATION_HEADER equals the default name that
	 * configureAuthHeader falls back to.
	 */
	public static final String ACCEPT_HEADER = "Accept";
	public static final String CONTENT_TYPE_HEADER = "Content-Type";
	public static final String METHOD_OVERRIDE_HEADER = "X-HTTP-METHOD";
	public static final String CSRF_TOKEN_HEADER = "X-CSRF-Token";
	public static final String IF_MATCH_HEADER = "If-Match";
	public static final String ETAG_HEADER = "etag";
	public static final String PREFER_HEADER = "Prefer";
	public static final String AUTHORIZATION_HEADER = DEFAULT_AUTH_HEADER;

	
	 /**
	  * Appends the body as text to the status. For example, 404 with body "Not found" gives "HTTP
	  * Status: 404 - Not found", while an empty or null body gives just "HTTP Status: 404". Status
	  * 401 maps to 9510 and any other status uses errorCode, whether or not ex is null.
	  */
	 protected ProcessingException buildResponseError(byte[] responseBody, int statusCode, Exception ex, int errorCode) {
        String extraInfo = "HTTP Status: " + statusCode;
        if (responseBody != null && responseBody.length > 0) {
            extraInfo = extraInfo + " - " + new String(responseBody, StreamUtils.DEFAULT_CHARSET);
        }
        if (ex == null) {
        	if (statusCode == 401) {
    			return ErrorFactory.create(this.messageContext, ex, 9510, extraInfo);
    		} 
        	return ErrorFactory.create(this.messageContext, ex, errorCode, extraInfo);
        } else {
        	if (statusCode == 401) {
    			return ErrorFactory.create(this.messageContext, ex, 9510, extraInfo);
    		} 
        	return ErrorFactory.create(this.messageContext, ex, errorCode, extraInfo);
        }
    }
	
	/**
	 * With a content type, the body is parsed as an OData V2 error and its message is used; 401
	 * gives 9510. Without a content type, or if parsing throws an EntityProviderException or
	 * RuntimeException, it falls back to buildResponseError with the raw body text.
	 */
	protected ProcessingException buildODataError(byte[] content, String contentType, int statusCode,int errorCode) {
		try {
			if (contentType != null) {
				ODataErrorContext errCtx = com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.olingo.ODataErrorReader.readError(this.odata2Client, content, contentType);
				if (statusCode == 401) {
	    			return ErrorFactory.create(this.messageContext, (Throwable)null, 9510, errCtx.getMessage());
	    		} 
				return ErrorFactory.create(this.messageContext, (Throwable)null, errorCode, errCtx.getMessage());
			} else {
				return buildResponseError(content, statusCode, null, errorCode);
			}
		} catch (EntityProviderException | RuntimeException e){
			return buildResponseError(content, statusCode, e, errorCode);
		} 
	}
	
}
