package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.ConnectionContext;
import org.apache.http.HttpEntity;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.KerberosCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketWriter;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.ConversionException;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.SslUtils;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.KerberosUtils;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.CryptoContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.ietf.jgss.GSSCredential;

/**
 * This class implements an HTTP client transport
 */
public class HttpTransport extends BaseTransport {
	/**
	 * Container for server error information
	 */
	 class ServerErrorException extends Exception {
		/**
		 * statusCode holds the driver message code (7013 to 7015), not the HTTP status. execute
		 * turns these values into an SQLException.
		 */
		private static final long serialVersionUID = 1L;

		final int statusCode;
		final String[] messageParams;
		final String sqlState;
		 
		ServerErrorException(int code, String[] args, String sqlState) {
			statusCode = code;
			messageParams = args;
			this.sqlState = sqlState;
		}
	}
	
	// Default user credentials
	private static final char[] defaultCredentials = {'a', 'n', 'o', 'n', 'y', 'm', 'o', 'u', 's'};

	// User-agent HTTP header values
	private static final String driverUserAgent = "Progress Hive Driver";
	private static final String fullUserAgent = "Progress/6.0 (SparkSQL JDBC driver)";
	
	// HTTP header names
	private static final String delegationTokenHeader = "X-Hive-Delegation-Token"; // Header for delegation token
	private static final String xsrfHeader = "X-XSRF-HEADER";

	// Content type of Thrift request and response bodies
	private static final String thriftContentType = "application/x-thrift";

	// Authorization failure SQL state
	private static final String invalidAuthSqlState = "28000";

	// Name of SSL protocol list argument for JVM startup
    public static final String httpsProtocolsProperty = "https.protocols";

	// Maximum number of request attempts
	private static final int maxRetries2 = 2;

	private final CloseableHttpClient httpClient;
	private CookieStore cookieStore;		// Cookie storage object
	private final String[] cookieNames;		// List of auth-related cookie names
	private final boolean useSsl;			// SSL encryption enabled flag
	private final boolean useKerberos;		// Connection uses Kerberos authentication
	private String servicePrincipalName = null; // Fully-qualified service principal name

	// Option values
	private final String loginConfigName;	// JAAS login configuration subsection name

	private final String basicAuthHeader;	// Basic authentication header string
	private String kerberosToken;			// GSS authentication header for initial request
	/**
	 * Starts true. It is cleared only when an auth cookie is found and set again when that cookie
	 * draws a 401.
	 */
	boolean authPending = true;				// Initial authentication still needed
	final HttpPost postRequest;					// HTTP request object template
	final HttpClientContext httpContext;		// HTTP request context data
	private RequestConfig.Builder requestConfigBuilder; // Request configuration object builder
	private final NetworkInputBuffer readBuffer;	// HTTP response message buffer
	private final PipedOutputBuffer writeBuffer;		// HTTP request output stream for compiling request content
	InputStream inputStream;			// Response data stream for currently open request
	boolean credentialsRegistered;		// Flag indicating credentials were registered for request
	private CryptoContext kerberosSession = null;		// Kerberos credentials and context in progress
	private String delegationToken;		// Optional delegation token for session

	/**
	 * Constructor
	 * @param parms Connection properties
	 * @param context Connection context
	 * @param exceptions Generator of SQLException objects
	 * @param settings Connection settings
	 * @throws SQLException
	 */
	public HttpTransport(BaseConnectionProperties parms, ConnectionContext context, BaseExceptions exceptions, HiveConnection settings) throws SQLException {
		super(parms, context, exceptions, settings);
		
		try {
			// Read connection SSL settings
			useSsl = (encryptionMethod != null) && encryptionMethod.equalsIgnoreCase("SSL");
			
			// Determine authentication scheme
			useKerberos = "kerberos".equalsIgnoreCase(parms.getProperty(HiveConnection.AUTH_METHOD_KEY_UPPER));
			if (useKerberos) {
				servicePrincipalName = settings.servicePrincipalName;
				loginConfigName = parms.getProperty("loginConfigName", "JDBC_DRIVER_01");
				try {
					// The token is generated during connect so that a Kerberos login failure is
					// reported there, as SQL state 28000.
					kerberosToken = createKerberosToken();	// try to generate initial token
				} catch (ConversionException e) {
					throw exceptions.toSqlException(e, invalidAuthSqlState);
				}
				basicAuthHeader = null;
			} else if (settings.delegationToken != null) {
				delegationToken = settings.delegationToken;
				basicAuthHeader = loginConfigName = null;
			} else {
				basicAuthHeader = createBasicAuthHeader(parms);	// pre-generate the header
				loginConfigName = kerberosToken = null;
			}

			// Create a list of cookie names if cookie authentication is enabled
			cookieNames = loadCookieNames(parms);
			
			// Create HTTP request context and HTTP request client
			httpContext = createHttpContext(parms);
			httpClient = createHttpClient(parms);
			
			// Initialize HTTP request object with header data
			postRequest = createPostRequest(parms);

			// Both buffers are 16384 bytes, independent of bufferSize.
			readBuffer = new NetworkInputBuffer(this, 16384);
			writeBuffer = new PipedOutputBuffer(this, 16384);
		} catch (URISyntaxException e) {
			throw exceptions.toSqlException(e, "08001");
		} catch (GeneralSecurityException e) {
			throw exceptions.toSqlException(e, "08001");
		} catch (IOException e) {
			throw exceptions.toSqlException(e, "08001");
		}
	}

	/**
	 * Create a client HTTP context for this connection
	 * @param parms Connection properties
	 * @return New HTTP context object
	 * @throws SQLException 
	 */
	private HttpClientContext createHttpContext(BaseConnectionProperties parms) throws SQLException {
		HttpClientContext ctx = HttpClientContext.create();	
		// Registration of Kerberos credentials in the context is disabled
		if (useKerberos && false) {
			// Create and configure request context and credentials
			
			// Set authentication scheme for SPNEGO tokens
		    RegistryBuilder registryBuilder = RegistryBuilder.create();
		    registryBuilder.register("Negotiate", new KerberosSpnegoSchemeFactory(servicePrincipalName));
		    ctx.setAuthSchemeRegistry(registryBuilder.build());
		    AuthScope scope = new AuthScope(serverName, portNumber);
		    Credentials cred = createKerberosCredentials(parms);
		    CredentialsProvider credProvider = new BasicCredentialsProvider();
		    credProvider.setCredentials(scope, cred);
		    ctx.setCredentialsProvider(credProvider);
		    credentialsRegistered = true;
		} else
			credentialsRegistered = false;
		    
		return ctx;
	}

	/**
	 * Create a credentials object based on the caller's Kerberos credentials
	 * @return Credentials object 
	 * @throws SQLException
	 */
	private Credentials createKerberosCredentials(BaseConnectionProperties parms) throws SQLException {
		try {
			kerberosSession = KerberosUtils.openCredentialContext(servicePrincipalName, loginConfigName);
			GSSCredential credentialsDelegate = kerberosSession.getGSSCredential();
			return new KerberosCredentials(credentialsDelegate);
		} catch (Exception e) {
			throw exceptions.convertException(e);
		}
	}

	/**
	 * Load authentication cookie names from the connection properties
	 * @param parms Connection properties
	 */
	private String[] loadCookieNames(BaseConnectionProperties parms) {
		String[] names = null;
		if (parms.hasProperty(HiveConnection.COOKIE_AUTH_KEY_UPPER)) {
			String parm = parms.get(HiveConnection.COOKIE_NAME_KEY_UPPER);	
			if (!((parm == null) || (parm.trim().length() == 0))) {
				// The value "hive.server2.auth" expands to three cookie names; any other non-blank
				// value is used trimmed. A blank or missing name leaves the result null, and then
				// no cookies are used even though cookie auth was requested.
				if ("hive.server2.auth".equals(parm)) {
					names = new String[] {"hive.server2.auth", "JSESSIONID", "hadoop.auth" };
				} else {
					names = new String[] { parm.trim() };
				}
			}
		}
		return names;
	}

	/**
	 * Initialize an HTTP post request object using the caller's connection parameters
	 * @param parms Connection parameters
	 * @return HTTP request message
	 * @throws URISyntaxException
	 */
	private HttpPost createPostRequest(BaseConnectionProperties parms) throws URISyntaxException {
		URI uri = buildUri(parms);
		HttpPost postRequest = new HttpPost(uri);
		setRequestHeaders(postRequest, parms);
		return postRequest;
	}

	/**
	 * Construct a request URI based on the caller's connection parameters
	 * @param parms Connection properties
	 * @return New URI object
	 * @throws URISyntaxException
	 */
	private URI buildUri(BaseConnectionProperties parms) throws URISyntaxException {
		URIBuilder uriBuilder = new URIBuilder();
		if (useSsl)
			uriBuilder.setScheme("https");
		else 
			uriBuilder.setScheme("http");
		String path = parms.getProperty(HiveConnection.HTTP_PATH_KEY_UPPER);
		// A path without a leading slash gets one, so "cliservice" becomes "/cliservice"; a null
		// path stays null.
		if ((path != null) && !path.startsWith("/"))
			path = '/' + path;
		uriBuilder.setHost(serverName);
		uriBuilder.setPort(portNumber);
		uriBuilder.setPath(path);
		return uriBuilder.build();
	}

	/**
	 * Set header values in an HTTP request message applicable to HIVE requests
	 * @param request HTTP request object
	 */
	private void setRequestHeaders(HttpPost request, BaseConnectionProperties parms) {
		// These fixed headers are set once on the shared request template; only the auth headers
		// change between requests.
		request.addHeader("Content-Type", thriftContentType);
		request.addHeader("Accept", thriftContentType);
		request.addHeader(xsrfHeader, "true");
	}

	/**
	 * Ensure the HTTP request object has its authentication header present, or remove it, as needed
	 * @throws ConversionException 
	 */
	private void applyAuthHeader() throws ConversionException {
		// With Kerberos an existing header is replaced on each call, because each request after
		// the first needs a newly generated SPNEGO token. An existing Basic header is left
		// unchanged. With a delegation token no Authorization header is sent; the token header is
		// added instead.
		if (postRequest.containsHeader("Authorization")) {
			if (useKerberos) {			
				postRequest.removeHeaders("Authorization");
				postRequest.addHeader("Authorization", getAuthorizationHeader());
			}
		} else {
			if (delegationToken != null) {
				postRequest.removeHeaders("Authorization");
				postRequest.setHeader(delegationTokenHeader, delegationToken);
			} else 
				postRequest.addHeader("Authorization", getAuthorizationHeader());
		}
	}

	/**
	 * Remove the authorization header from the HTTP request object
	 */
	private void removeAuthHeader() {
		postRequest.removeHeaders("Authorization");
	}

	/**
	 * Generate a Kerberos token for the connection's service principal
	 * @return Kerberos token as a base-64 encoded string
	 * @throws ConversionException
	 */
	String createKerberosToken() throws ConversionException {
		// The context is cleaned up as soon as the first-leg token exists (initToken gets no input
		// token); only the encoded bytes are kept.
		CryptoContext c = KerberosUtils.openSpnegoContext(servicePrincipalName, loginConfigName);
		byte[] token;
		try {
			token = c.initToken(null);
		} finally {
			c.cleanup();
		}
		return Base64.getEncoder().encodeToString(token);
	}

	/**
	 * Prepare and return a GSS authentication header for the request
	 * @return Authentication header string
	 * @throws ConversionException 
	 */
	String getAuthorizationHeader() throws ConversionException {
		String auth;
		if (useKerberos) {
			String kToken;
			if (kerberosToken != null) {
				kToken = kerberosToken; 
				// The token created in the constructor is used only once, for the first request;
				// after that a new token is generated per call.
				kerberosToken = null;
			} else
				kToken = createKerberosToken();
			auth = "Negotiate " + kToken;
		} else
			auth = basicAuthHeader;
		return auth;
	}

	/**
	 * Create Basic authentication header
	 * @param parms Connection properties
	 * @return Authentication header property value
	 */
	private String createBasicAuthHeader(BaseConnectionProperties parms) {
		StringBuilder auth = new StringBuilder();
		char[] userChars = parms.getUserChars();
		// A missing or empty user name or password each fall back to "anonymous". With neither
		// given, the header is "Basic " plus Base64 of "anonymous:anonymous".
		if ((userChars == null) || (userChars.length == 0))
			userChars = defaultCredentials;	// assume anonymous user
		auth.append(userChars);
		auth.append(':');
		char[] pwChars = parms.getPasswordChars();
		if ((pwChars == null) || (pwChars.length == 0))
			pwChars = defaultCredentials;
		auth.append(pwChars);
		String byteString = auth.toString();
		// The user:password text is encoded as UTF-8 before Base64.
		byte[] authBytes = byteString.getBytes(StandardCharsets.UTF_8);
		String encodedAuth = Base64.getEncoder().encodeToString(authBytes);
		return "Basic " + encodedAuth;
	}

	/**
	 * Create the HTTP client for this connection
	 */
	private CloseableHttpClient createHttpClient(BaseConnectionProperties parms) throws GeneralSecurityException, FileNotFoundException, IOException {
	    HttpClientBuilder builder = HttpClients.custom();
		
	    // refreshAuthFromCookies relies on this: cookieNames non-null always means cookieStore is
	    // non-null.
	    if (cookieNames != null)
			cookieStore = new BasicCookieStore();
	    else 
	    	cookieStore = null;

	    builder.setDefaultCookieStore(cookieStore);
	    String userAgent;
	    // The UserAgent property is honoured only for Spark connections.
	    if (connectionSettings.isSpark)
	    	userAgent = parms.getProperty("UserAgent", fullUserAgent);
	    else
	    	userAgent = driverUserAgent;
	    builder.setUserAgent(userAgent);

	    if (useSsl) {
	    	configureSsl(builder, parms);
	    }
	    
	    return builder.build();
	}

	/**
	 * Configure SSL in HTTP client builder
	 * @param builder HttpClientBuilder object
	 * @param parms Connection properties
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	private void configureSsl(HttpClientBuilder builder, BaseConnectionProperties parms) throws GeneralSecurityException, IOException {
		// Only "false", in any case, turns certificate validation off; an absent or any other
		// value keeps it on.
		boolean checkCert = true;
		String s = parms.getProperty("VALIDATESERVERCERTIFICATE");
		if ((s != null) && s.equalsIgnoreCase("false"))
			checkCert = false;
		SSLContext sslContext = SslUtils.createSslContext(checkCert, parms);
		String enabledProtocols[] = null;

		// Calculate protocol list
		s = parms.getProperty("CRYPTOPROTOCOLVERSION");
		// CRYPTOPROTOCOLVERSION takes precedence over the https.protocols system property. The
		// list is split on commas without trimming, so "TLSv1.2,TLSv1.3" gives two entries. A null
		// list leaves the factory defaults.
		if (s == null || s.length() == 0)
			s = System.getProperty(httpsProtocolsProperty);
		if (s != null && s.length() > 0)
			enabledProtocols = s.split(",");

		// Use default cipher suites
		String[] enabledCipherSuites = null;
		
		HostnameVerifier verifier = null;
		if (checkCert) {
			verifier = new HostnameVerifier() {
				@Override
				public boolean verify(String host, SSLSession session) {
					// verify cannot throw checked exceptions, so failures are wrapped in
					// RuntimeException. It returns true only when verifyServerCertificate does not
					// throw.
					try {
						SslUtils.verifyServerCertificate(session, host, parms);
					} catch (ConversionException e) {
						throw new RuntimeException(e.getMessage(), e);
					} catch (SSLPeerUnverifiedException e) {
						throw new RuntimeException(e.getMessage(), e);
					}
					return true;
				}
			};
		} else
			verifier = NoopHostnameVerifier.INSTANCE;

		SSLConnectionSocketFactory sslCsFactory = new SSLConnectionSocketFactory(sslContext,
				enabledProtocols, enabledCipherSuites, verifier);
		builder.setSSLSocketFactory(sslCsFactory);
	}

	/**
	 * Returns the socket associated with this transport object; an HTTP
	 * transport has none, so this is always <code>null</code>.
	 */
	public Socket getSocket() {
		return null;
	}

	/**
	 * Sets the socket timeout.
	 */
	public void setSocketTimeout(int messageTimeout) throws IOException {
		// The builder is created once and reused. One value sets both socket and connect timeouts
		// on the shared request.
		if (requestConfigBuilder == null)
			requestConfigBuilder = RequestConfig.custom();
		requestConfigBuilder.setSocketTimeout(messageTimeout).setConnectTimeout(messageTimeout);
		postRequest.setConfig(requestConfigBuilder.build());
	}

	/** 
	 * Get the socket timeout
	 * @return Current socket timeout
	 * @throws IOException
	 */
	public int getSocketTimeout() throws IOException {
		// Requires setSocketTimeout to have run first; until then the request has no config.
		return postRequest.getConfig().getSocketTimeout();
	}

	/**
	 * Get the input buffer
	 * @return HTTP response data input buffer
	 */
	@Override
	public PacketReader getReadBuffer() {
		return readBuffer;
	}

	/**
	 * Get the output buffer
	 * @return HTTP request data output buffer object
	 */
	@Override
	public PacketWriter getWriteBuffer() {
		return writeBuffer;
	}

	/**
	 * Send output buffer contents to server
	 */
	void writeBytes(byte[] data, int offset, int length) throws SQLException {
		// Each write is sent as one POST whose body is exactly these bytes.
		execute(new ByteArrayEntity(data, offset, length));
	}

	/**
	 * Execute a HTTP request with the given entity data
	 * @param data Entity data object
	 * @throws SQLException
	 */
	synchronized void execute(HttpEntity data) throws SQLException {
		try {
			executeRequest(data);
		} catch (ServerErrorException e) {
			// Server errors keep their own message code and SQL state; all other failures go
			// through convertException.
			throw exceptions.toSqlException(e.statusCode, e.messageParams, e.sqlState);
		} catch (Exception e) {
			throw exceptions.convertException(e);
		}
	}

	/**
	 * Execute a HTTP request with the given entity data
	 * @param data Entity data object
	 * @throws Exception 
	 */
	synchronized void executeRequest(HttpEntity data) throws Exception {
		// inputStream only ever refers to the latest response, so any stream left from the
		// previous request is closed first.
		closeInputStream();
		// Must run before the loop's applyAuthHeader. A matching cookie clears authPending, and
		// then no Authorization header is added.
		refreshAuthFromCookies();
		postRequest.setEntity(data);
		CloseableHttpResponse response = null;
		boolean gotRetry = false;

		// At most two attempts
		for (int attempt = 1; attempt <= maxRetries2; attempt++) {
			if (authPending)
				applyAuthHeader();
			try {
				response = httpClient.execute(postRequest, httpContext);
			} catch (NoHttpResponseException e) {
				// Only the first missing response in a call is retried, since a kept-alive
				// connection the server already dropped gives no reply. A second one fails with
				// 1018.
				if (!gotRetry) {	// retry once to bypass bad KeepAlive
					--attempt;
					gotRetry = true;
					continue;
				}
				throw new ConversionException(1018, e.getMessage(), true);
			} catch (SocketTimeoutException e) {
				throw new ConversionException(1029);
			} catch (UnknownHostException e) {
				throw new ConversionException(1021, serverName, true);
			} catch (HttpHostConnectException e) {
				throw new ConversionException(1020, new String[] { serverName, Integer.toString(portNumber), e.getMessage() });
			} catch (Exception e) {
				// A wrapped ConversionException is rethrown as is, for example the one the
				// hostname verifier below wraps in a RuntimeException, so its own message and code
				// reach the caller.
				Throwable cause = e.getCause();
				if (cause instanceof ConversionException)
					throw (ConversionException) cause;
				else if (cause instanceof ProtocolException)
					throw new SQLException(cause.getMessage(), "HY000", 7011);
				else
					throw new ConversionException(1018, e.getMessage(), true);
			}

			int httpResponseCode = response.getStatusLine().getStatusCode();
			
			// If cookie authentication is rejected, retry once with the authorization header
			if (!authPending && (httpResponseCode == 401) && (attempt == 1)) {
				authPending = true;
				response.close();
			} else if (httpResponseCode > 299) {
				throw createHttpError(response);
			} else
				break;			
		}
		try {
			// On success the response stays open. Its content stream is closed by the next request
			// or by close().
			inputStream = response.getEntity().getContent();
		} catch (Exception e) {
			inputStream = null;
			try {
				response.close();
			} catch (IOException e2) {
				// ignore, the read failure is reported instead
			}
			throw new ConversionException(1032, e.getMessage(), true);
		}
	}

	/**
	 * Check cookies for one that matches an auth cookie name
	 */
	private void refreshAuthFromCookies() {
		// Cookies are checked only while authPending. Names are tried in list order and the first
		// name with a match wins. Secure cookies are skipped on plain http.
		if (authPending && (cookieNames != null)) {	// when cookie authentication in use
			List<Cookie> cooks = cookieStore.getCookies();
			boolean foundAuthCookie = false;
			if (cooks.size() > 0) {
				for (String name : cookieNames) {
					for (Cookie cook : cooks) {
						if (cook.isSecure() && !useSsl)
							continue;
						if (cookieMatches(cook, name)) {
							removeAuthHeader();
							foundAuthCookie = true;
							break;
						}
					}
					if (foundAuthCookie) {
						authPending = false;
						if (credentialsRegistered) {
							credentialsRegistered = false;
						}
						break;							
					}
				}
			}
		}
	}

	/**
	 * Check if cookie matches trimmed name
	 * @param cook
	 * @param trimmedName
	 * @return <code>true</code> if cookie matches trimmed name
	 */
	private boolean cookieMatches(Cookie cook, String trimmedName) {
		// The match is exact and case-sensitive.
		return (trimmedName != null) && (trimmedName).equals(cook.getName());
	}

	/**
	 * Create an exception from HTTP response status
	 * @param response HTTP response object
	 * @return Exception info object
	 */
	private ServerErrorException createHttpError(CloseableHttpResponse response) {
		ServerErrorException e = null;
		StatusLine stat = response.getStatusLine();
		// A 401 maps to SQL state 28000 and names authenticationMethod; a 404 names httpPath;
		// every other status gives 7015.
		switch (stat.getStatusCode()) {
		case 401:
			e = new ServerErrorException(7013, new String[] { stat.toString(), "authenticationMethod" }, HttpTransport.invalidAuthSqlState);
			break;
		case 404:
			e = new ServerErrorException(7014, new String[] { stat.toString(), "httpPath" }, "08001");
			break;
		default:
			e = new ServerErrorException(7015, new String[] { stat.toString() }, "08001");
		}
		try {
			// The response is closed here because the caller only throws the result.
			response.close();
		} catch (Throwable t) {	// ignore unchecked exceptions as caller has one already 
		}
		return e;
	}

	/**
	 * Shut down the connection, release resources
	 */
	@Override
	public void close() {
		super.close();
		// The response stream is closed before the client that owns its connection.
		closeInputStream();		// close response stream, if any
		writeBuffer.close();
		try {
			httpClient.close();
		} catch (IOException e) {
			// ignore close failure
		}
		if (kerberosSession != null) {
			try {
				kerberosSession.cleanup();
			} catch (ConversionException e) {
				// cleanup failure is non-recoverable at this level
			} finally {
				// The field is cleared even if cleanup fails, so a second close skips it.
				kerberosSession = null;
			}
		}
	}

	/**
	 * Close the currently open response stream
	 */
	private void closeInputStream() {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				// ignore close failure
			}
			inputStream = null;
		}
	}
}
