/*
 * Builds the Apache HttpClient setup for one driver connection from its connection options. The
 * constructor reads the user agent, redirect methods, WSTimeout, ReadAhead and proxy options once
 * into final fields. Proxy host and port come from the options, or else from the JVM's http/https
 * proxy system properties, and each scheme gets its own proxy request config. configureClient then
 * applies this state to an HttpClientBuilder: socket timeout, a pooled connection manager with
 * plain and SSL socket factories, no compression, an authentication scheme registry with a local
 * Basic scheme, no retries, proxy credentials, the default request config and the user agent.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.annotation.Contract;
import org.apache.http.annotation.ThreadingBehavior;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.ManagedHttpClientConnectionFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.io.DefaultHttpRequestWriterFactory;
import org.apache.http.message.BasicLineFormatter;
import org.apache.http.message.BufferedHeader;
import org.apache.http.message.LineFormatter;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.IntParser;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.Base64Encoder;

import java.util.Properties;

public class HttpClientHelper {
  
  	/**
  	 * Zero retries, and requests that were already sent are not retried either, so a failed
  	 * request fails at once; one instance is shared by every helper.
  	 */
  	private static final HttpRequestRetryHandler retryHandler = 
      new DefaultHttpRequestRetryHandler(0,false);
	  /**
	   * These scheme names are the keys of the socket factory registry and the prefixes of the
	   * proxy system properties, such as "http.proxyHost".
	   */
	  private static final String httpScheme = "http";
	  private static final String httpsScheme = "https";
	
	  private final RequestConfig defaultConfig;
	  /**
	   * Null when no proxy host was resolved for that scheme; otherwise defaultConfig with the
	   * proxy added.
	   */
	  private final RequestConfig httpProxyConfig;
	  private final RequestConfig httpsProxyConfig;
	  private final String userAgent;
	  /**
	   * Null unless a proxy user and password were both given and at least one scheme resolved a
	   * proxy host.
	   */
	  private final CredentialsProvider credentialsProvider; 
	  private final RedirectStrategy redirectStrategy;   
	  /**
	   * Milliseconds, used for the connect, pool lease and socket timeouts.
	   */
	  private final int wsTimeoutMillis;
	  /**
	   * Sizes the connection pool in configureClient when positive.
	   */
	  private final int readAhead;
	  private Properties properties;

	  public HttpClientHelper(AbstractDriver driver, ConnectionOptions propertiesA) {
	    String driverAgent = propertiesA.getString("UserAgent");
	    // An empty UserAgent option gives a default built from driver.getDriver(); for example, a
	    // value X gives "Sample X Driver".
	    this.userAgent = (StringUtils.isEmpty(driverAgent)) ? String.format("Sample %s Driver", driver.getDriver()) : driverAgent; //$NON-NLS-1$
	    
	    // Redirect strategy built from the RedirectMethods property
	    final ConversionContext redirectConstructor = new ConversionContext(propertiesA.getString("RedirectMethods"));
	    
	    // A strategy whose string form is "[]" counts as having no redirect methods, so the
	    // builder keeps its own default redirect handling.
	    this.redirectStrategy = (redirectConstructor.toString().equals("[]")) ? null : redirectConstructor; //$NON-NLS-1$
	    
	    // WSTimeout is in seconds; for example, 30 gives 30000 ms for all three timeouts below.
	    this.wsTimeoutMillis = propertiesA.getInteger("WSTimeout") * 1000;
	    this.readAhead = propertiesA.getInteger("ReadAhead");

	    RequestConfig.Builder builder =
	        RequestConfig.custom().setConnectTimeout(this.wsTimeoutMillis)
	            .setConnectionRequestTimeout(this.wsTimeoutMillis).setSocketTimeout(this.wsTimeoutMillis);
	    // Ignore cookies when the driver has no cookie store
	    if (driver.createCookieStore() == null)
	        builder.setCookieSpec(CookieSpecs.IGNORE_COOKIES);
	    
	    // Both proxy configs are copied from this one, so it must be built before applyProxy runs.
	    this.defaultConfig = builder.build();

	    // Resolve the proxy host:port in the environment
	    String httpProxyHost = resolveProxyHost(propertiesA, httpScheme);
	    // Both schemes read the same proxyHost option first and differ only when it is empty and
	    // the http and https system properties differ.
	    String httpsProxyHost = resolveProxyHost(propertiesA, httpsScheme);
	    int httpProxyPort = resolveProxyPort(propertiesA, httpScheme);
	    int httpsProxyPort = resolveProxyPort(propertiesA, httpsScheme);
	    String proxyUser = propertiesA.getString("proxyUser");
	    char[] proxyPassword = propertiesA.getChars("proxyPassword");
	    ProxySettings httpSettings = new ProxySettings();
	    // Credentials are attached only when both the user and the password are present.
	    if (!StringUtils.isEmpty(proxyUser) && !StringUtils.isEmptyChars(proxyPassword)) {
	      httpSettings.credentials =
	          new UsernamePasswordCredentials(proxyUser, new String(proxyPassword));
	    }
	    httpSettings.requestConfig = this.defaultConfig;
	    // A port of 0 means none was resolved, so http falls back to 80; for example, proxyPort
	    // 70000 is reset to 0 and becomes 80.
	    applyProxy(httpSettings, httpProxyHost, (httpProxyPort == 0) ? 80 : httpProxyPort);
	    this.httpProxyConfig = httpSettings.requestConfig;

	    // Apply Proxy Settings For Https
	    httpSettings.requestConfig = this.defaultConfig;
	    // The reset on the line above is needed because the http call left requestConfig either
	    // null or holding the http proxy, and https must not inherit either.
	    applyProxy(httpSettings, httpsProxyHost, (httpsProxyPort == 0) ? 443 : httpsProxyPort);
	    this.httpsProxyConfig = httpSettings.requestConfig;

	    // Holds the provider shared by both applyProxy calls. With proxyHost "p" and no ports set
	    // anywhere, credentials are scoped to both p:80 and p:443.
	    this.credentialsProvider = httpSettings.provider;

	    // Kept for the SSL socket factory that configureClient creates.
	    this.properties = propertiesA.getProperties();
	  }

	  /**
	   * A mutable holder, so applyProxy can hand back the new config and lazily create one
	   * provider that collects scopes across both calls.
	   */
	  private static class ProxySettings {
		  
		  CredentialsProvider provider = null;
		  Credentials credentials = null;
		  RequestConfig requestConfig = null;
		  
	  }

	  /**
	   * An empty host sets requestConfig to null, meaning no proxy for this scheme. Otherwise the
	   * current config is copied with the proxy added, and any credentials are registered for
	   * exactly host:port, with the provider created on first need.
	   */
	  private static void applyProxy(ProxySettings settings, String host, int port) {
	    if (StringUtils.isEmpty(host)) {
	      settings.requestConfig = null;
	    } else {
	      HttpHost proxy = new HttpHost(host, port);
	      settings.requestConfig = RequestConfig.copy(settings.requestConfig).setProxy(proxy).build();
	      if (settings.credentials != null) {
	        if (settings.provider == null)
	          settings.provider = new BasicCredentialsProvider();
	        AuthScope scope = new AuthScope(host, port);
	        settings.provider.setCredentials(scope, settings.credentials);
	      }
	    }
	  }

  public RequestConfig getHttpProxyConfig() {
    return this.httpProxyConfig;
  }

  public RequestConfig getHttpsProxyConfig() {
    return this.httpsProxyConfig;
  }

  /**
   * Reads the proxyHost property, or it's default 'http.proxyHost' or 'https.proxyHost' values
   * 
   * @return resolved proxy host. returns a blank string if none found
   */
  private static final String resolveProxyHost(ConnectionOptions propertiesA, String scheme) {
    // Get the proxyHost property
    String host = propertiesA.getString("proxyHost");
    // The system property is consulted only when the option is empty.
    if (StringUtils.isEmpty(host)) {
      // Attempt to fallback to system properties
      host = (scheme == null) ? null : System.getProperty(scheme + ".proxyHost"); //$NON-NLS-1$
    }

    // Null becomes "", so callers only need an emptiness check.
    if (host == null)
      host = ""; //$NON-NLS-1$
    return host;
  }

  /**
   * Reads the proxyPort property, or it's default 'http.proxyPort' or 'https.proxyPort' values
   *
   * @return resolved proxy port. Returns 0 if none found or out of range
   */
  private static final int resolveProxyPort(ConnectionOptions propertiesA, String scheme) {
    // Get the proxyPort property
    Integer port = propertiesA.getInteger("proxyPort");
    // 0 is treated like an unset option and falls back to the system property.
    if (port == null || port == 0) {
      // Attempt to fallback to system properties
      port = (scheme == null) ? 0 : IntParser.parse(System.getProperty(scheme + ".proxyPort")); //$NON-NLS-1$
    }

    // Return only valid UDP/TCP ports
    if (port < 0 || port > 65535) {
      // For example, 70000 or -1 becomes 0, which the constructor turns into 80 or 443.
      port = 0;
    }

    return port.intValue();
  }

  public void configureClient(HttpClientBuilder builder) {
    // userAgent is set by the constructor, so this check fails only when no constructor value
    // exists.
    if (this.userAgent == null)
      throw new IllegalArgumentException(
          "Must use HttpClientHelper(PhoenixFactory,PhoenixProperties) not default constructor before calling the setup() methods"); //$NON-NLS-1$
    // SOCKET
    // Sets the default socket configuration.
    SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(this.wsTimeoutMillis).build();
    // The socket read timeout matches the request config timeouts.
    builder.setDefaultSocketConfig(socketConfig);

    // CONNECTION MANAGER
    // Pooling connection manager with a plain factory for http and an SSL factory for https
    PlainConnectionSocketFactory plainFactory = PlainConnectionSocketFactory.getSocketFactory();
    SslConnectionSocketFactory sslFactory = new SslConnectionSocketFactory(this.properties);
    // The connection manager picks the factory by the request's scheme name: https uses the SSL
    // factory built from the stored properties.
    Registry<ConnectionSocketFactory> socketFactoryRegistry =
        RegistryBuilder.<ConnectionSocketFactory>create().register(httpsScheme, sslFactory)
            .register(httpScheme, plainFactory).build();
    LineFormatter formatter = new BasicLineFormatter();
    // Requests are written through a writer that uses BasicLineFormatter for request and header
    // lines.
    DefaultHttpRequestWriterFactory defframe = new DefaultHttpRequestWriterFactory(formatter);
    ManagedHttpClientConnectionFactory connectionFactory =
        new ManagedHttpClientConnectionFactory(defframe, null, null, null);
    PoolingHttpClientConnectionManager connManager =
        new PoolingHttpClientConnectionManager(socketFactoryRegistry, connectionFactory, null);

    // With readAhead 4, the pool total is 20 and the per-route limit is 6; with readAhead 30, both
    // are 32. At 0 or below, the pool keeps its own defaults.
    if (this.readAhead > 0) {
      connManager.setMaxTotal(Math.max(20, this.readAhead + 2));
      connManager.setDefaultMaxPerRoute(this.readAhead + 2);
    }
    builder.setConnectionManager(connManager);

    // DISABLE COMPRESSION
    builder.disableContentCompression();

    // REDIRECT
    // Set the redirect strategy only when RedirectMethods produced one.
    if (this.redirectStrategy != null) {
      builder.setRedirectStrategy(this.redirectStrategy);
    }

    // AUTHENTICATION SCHEME - REGISTRY
    // Authentication schemes that may be used, with a custom Basic scheme
    RegistryBuilder<AuthSchemeProvider> basicRegistry = RegistryBuilder.create();
    // Basic maps to the local provider below; the other schemes use the library factories.
    basicRegistry.register(AuthSchemes.BASIC, new BasicSchemeProvider());
    basicRegistry.register(AuthSchemes.DIGEST, new DigestSchemeFactory());
    basicRegistry.register(AuthSchemes.NTLM, new NTLMSchemeFactory());
    basicRegistry.register(AuthSchemes.SPNEGO, new SPNegoSchemeFactory());
    basicRegistry.register(AuthSchemes.KERBEROS, new KerberosSchemeFactory());
    builder.setDefaultAuthSchemeRegistry(basicRegistry.build());

    // RETRY
    builder.setRetryHandler(retryHandler);

    // Credential Provider for Authentication
    if (this.credentialsProvider != null)
      builder.setDefaultCredentialsProvider(this.credentialsProvider);

    // Sets the default request configuration.
    builder.setDefaultRequestConfig(this.defaultConfig);

    // Set last, along with the rest of the defaults, before the caller builds the client.
    builder.setUserAgent(this.userAgent);
  }

  /**
   * Returns a new scheme on each call, because each BasicScheme holds its own completion flag for
   * one challenge.
   */
  @Contract(threading = ThreadingBehavior.IMMUTABLE)
  private static class BasicSchemeProvider implements AuthSchemeProvider {

      @Override
      public AuthScheme create(HttpContext context) {
          return new BasicScheme();
      }

  }

  // Basic authentication scheme built on RFC2617Scheme
  private static class BasicScheme extends RFC2617Scheme {
	  
	  private static final long serialVersionUID = -4505355736343428758L;

	  /**
	   * Stays false until a challenge has been processed, so the client does not treat the scheme
	   * as finished before a challenge arrives.
	   */
	  private boolean complete;

      public BasicScheme() {
          super(Consts.ASCII);
          this.complete = false;
      }

      @Override
      public String getSchemeName() {
          return "basic";
      }

      @Override
      public boolean isConnectionBased() {
          return false;
      }

      @Override
      public boolean isComplete() {
          return this.complete;
      }

      @Override
      public void processChallenge(final Header header) throws MalformedChallengeException {
          // The superclass parses the challenge and records whether it came from a proxy, which
          // isProxy reads during authenticate.
          super.processChallenge(header);
          this.complete = true;
      }

      @Override
      public Header authenticate(
              final Credentials credentials,
              final HttpRequest request) throws AuthenticationException {
          // Delegates with a fresh context, since the three-argument form does not read it.
          return authenticate(credentials, request, new BasicHttpContext());
      }

      @Override
      public Header authenticate(
              final Credentials credentials,
              final HttpRequest request,
              final HttpContext context) throws AuthenticationException {
          byte[] userBytes = credentials.getUserPrincipal().getName().getBytes(StringUtils.UTF8);
          byte[] passBytes = ((credentials.getPassword() == null) ?
              "null" : credentials.getPassword()).getBytes(StringUtils.UTF8); //$NON-NLS-1$

          // Builds "user:password" as UTF-8 bytes; for example, user "u" and password "pw" give 1
          // + 2 + 1 = 4 bytes.
          byte[] userPass = new byte[userBytes.length + passBytes.length + 1];
          System.arraycopy(userBytes, 0, userPass, 0, userBytes.length);
          userPass[userBytes.length] = ':';
          System.arraycopy(passBytes, 0, userPass, userBytes.length + 1, passBytes.length);
          char[] encoded = Base64Encoder.encode(userPass);

          // A proxy challenge is answered with Proxy-Authorization, and a server challenge with
          // Authorization.
          String authHeader = isProxy() ? "Proxy-Authorization" : "Authorization";

          // The extra 8 chars hold ": Basic ", so the buffer never needs to grow.
          CharArrayBuffer buffer = new CharArrayBuffer(authHeader.length() + encoded.length + 8);
          buffer.append(authHeader);
          buffer.append(": Basic ");
          buffer.append(encoded, 0, encoded.length);

          return new BufferedHeader(buffer);
      }

  }
	  
}
