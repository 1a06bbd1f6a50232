package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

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
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.Base64Util;

import java.util.Properties;

/**
 * Derives the client settings once from the properties (user agent, redirects, timeouts, proxies)
 * and applies them to an HttpClientBuilder in setup.
 */
public class HttpClientHelper {

    /**
     * The number of retries on failure = 0
     */
    private static final HttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(0, false);

    /**
     * The Url scheme for http
     */
    private static final String httpScheme = "http";
    /**
     * The Url scheme for https
     */
    private static final String httpsScheme = "https";
    /**
     * Default request config, can be used for https connections if no proxy has
     * been set
     */
    private final RequestConfig defaultRequestConfig;
    /**
     * Either a new request config to handle non-ssl proxys, or null if no
     * proxy has been set
     */
    private final RequestConfig httpRequestConfig;
    /**
     * Either a new request config to handle ssl proxys, or null if no proxy
     * has been set
     */
    private final RequestConfig httpsRequestConfig;
    /**
     * The User-Agent string header
     */
    private final String userAgent;

    private final CredentialsProvider credentialsProvider;

    private final RedirectStrategy redirectStrategy;

    private final int timeoutMillis;

    private final int readAhead;

    private Properties properties;

    public HttpClientHelper (DriverApiBase phoenixFactory, ConnectionOptions properties) {
        String headerValue = properties.getString ("UserAgent");
        // A non-empty UserAgent property is used as given; otherwise the header is built from the
        // driver name.
        userAgent = StringUtils.isEmpty (headerValue) ? String.format ("Acme %s Driver", phoenixFactory.getDriver ()) : headerValue;
        RedirectStrategy configuredRedirects = new MethodRedirectStrategy (properties.getString ("RedirectMethods"));
        // A strategy whose string form is "[]" is dropped, so setup keeps the builder's own
        // redirect strategy.
        redirectStrategy = configuredRedirects.toString ().equals ("[]") ? null : configuredRedirects;

        // WSTimeout is in seconds, e.g. 30 gives 30000 ms. Values above 2,147,483 seconds overflow
        // the int.
        timeoutMillis = properties.getInteger ("WSTimeout") * 1000;
        readAhead = properties.getInteger ("ReadAhead");

        // The one timeout is used for connecting, for leasing a pooled connection and for socket
        // reads.
        RequestConfig.Builder builder = RequestConfig.custom ().setConnectTimeout (timeoutMillis).setConnectionRequestTimeout (timeoutMillis).setSocketTimeout (timeoutMillis);

        // Without a cookie store from the factory, cookies are ignored rather than tracked.
        if ( phoenixFactory.createCookieStore () == null ) {
            builder.setCookieSpec ("ignoreCookies");
        }

        defaultRequestConfig = builder.build ();

        // The proxyHost and proxyPort properties apply to both schemes. Only the system-property
        // fallback differs per scheme.
        String httpProxyHost = resolveProxyHost (properties, httpScheme);
        String httpsProxyHost = resolveProxyHost (properties, httpsScheme);

        int httpProxyPort = resolveProxyPort (properties, httpScheme);
        int httpsProxyPort = resolveProxyPort (properties, httpsScheme);

        String proxyUsername = properties.getString ("proxyUser");
        char[] proxyPassword = properties.getChars ("proxyPassword");

        ProxySettings settings = new ProxySettings ();
        // Credentials are set only when both user and password are non-empty; one alone is
        // ignored.
        if (!StringUtils.isEmpty (proxyUsername) && !StringUtils.isEmpty (proxyPassword)) {
            settings.credentials = new UsernamePasswordCredentials (proxyUsername, new String (proxyPassword));
        }

        // applyProxy overwrites requestConfig, so it is reset to the default before each scheme. A
        // port of 0 means unresolved and becomes 80 or 443.
        settings.requestConfig = defaultRequestConfig;
        // Example: proxyHost set and no port anywhere gives an http proxy on 80 and an https proxy
        // on 443.
        applyProxy (settings, httpProxyHost, httpProxyPort == 0 ? 80 : httpProxyPort);
        httpRequestConfig = settings.requestConfig;

        settings.requestConfig = defaultRequestConfig;
        applyProxy (settings, httpsProxyHost, httpsProxyPort == 0 ? 443 : httpsProxyPort);
        httpsRequestConfig = settings.requestConfig;

        // Both applyProxy calls with a host and credentials register them in one provider, so
        // the http and the https proxy's host and port are both kept.
        credentialsProvider = settings.credentialsProvider;

        this.properties = properties.getProperties ();
    }

    /**
     * Mutable carrier that passes the credentials in and the resulting config and provider out
     * across the two applyProxy calls.
     */
    private static class ProxySettings {
        CredentialsProvider credentialsProvider = null;
        Credentials credentials = null;
        RequestConfig requestConfig = null;
    }

    /**
     * An empty host sets requestConfig to null, meaning no proxy for that scheme, and leaves any
     * provider from an earlier call untouched.
     */
    private static void applyProxy (ProxySettings settings, String host, int port) {
        if (StringUtils.isEmpty (host)) {
            settings.requestConfig = null;
        } else {
            HttpHost proxyHost = new HttpHost (host, port);
            // Copies the incoming config, so the timeouts and cookie spec carry over with the
            // proxy added.
            settings.requestConfig = RequestConfig.copy (settings.requestConfig).setProxy (proxyHost).build ();

            if (settings.credentials != null) {
                if (settings.credentialsProvider == null)
                    settings.credentialsProvider = new BasicCredentialsProvider ();
                AuthScope authScope = new AuthScope (host, port);
                settings.credentialsProvider.setCredentials (authScope, settings.credentials);
            }
        }
    }

    /**
     * The proxy request configuration for http
     *
     * @return The request configuration, or null if no proxy has been set
     */
    public RequestConfig getHttpRequestConfig () {
        return httpRequestConfig;
    }

    /**
     * The proxy request configuration for https
     *
     * @return The request configuration, or null if no proxy has been set
     */
    public RequestConfig getHttpsRequestConfig () {
        return httpsRequestConfig;
    }

    /**
     * Identify the proxy server. Attempt to read any value set in the
     * ConnectionOptions object first, then attempt to use the
     * scheme.proxyHost value specified as a system property. If neither of which
     * can be found, return the empty string. These values are only for http/s
     * requests.
     *
     * @param properties
     *            The phoenix properties
     * @param scheme
     *            The protocol to use; either http or https.
     * @return The hostname or blank string
     */
    private static final String resolveProxyHost (ConnectionOptions properties, String scheme) {
        // A non-empty property wins over the system property for both schemes.
        String proxyHost = properties.getString ("proxyHost");

        if (StringUtils.isEmpty (proxyHost)) {
            proxyHost = null == scheme ? null : System.getProperty (scheme + ".proxyHost");
        }

        if (null == proxyHost) {
            proxyHost = "";
        }

        return proxyHost;
    }

    /**
     * Identify the proxy server port. Attempt to read any value set in the
     * ConnectionOptions object first, then attempt to use the
     * scheme.proxyPort value specified as a system property. If the value
     * cannot be found or is invalid, return 0. These values are only for http/s
     * requests.
     *
     * @param properties
     *            The phoenix properties
     * @param scheme
     *            The protocol to use; either http or https.
     * @return The port number or 0
     */
    private static final int resolveProxyPort (ConnectionOptions properties, String scheme) {
        Integer proxyPort = properties.getInteger ("proxyPort");

        // Zero counts as unset, the same as a missing property.
        if ( proxyPort == null || proxyPort == 0 ) {
            proxyPort = null == scheme ? 0 : TypeConverter.parseInt (System.getProperty (scheme + ".proxyPort"));
        }

        // Ports outside 0..65535 become 0, e.g. 70000 gives 0 and the caller's default port.
        if ( proxyPort < 0 || proxyPort > 0xFFFF ) {
            proxyPort = 0;
        }

        return proxyPort;
    }

    /**
     * Configures the given client builder with the socket, connection,
     * redirect, authentication, retry and request settings of this helper.
     *
     * @param httpClientBuilder
     *            The client builder to configure
     * @throws IllegalArgumentException
     *            If this object was instantiated with the default constructor
     *            which means the userAgent field would be null.
     */
    public void setup (HttpClientBuilder httpClientBuilder) {
        if (userAgent == null) {
            throw new IllegalArgumentException ("Must use HttpClientHelper(DriverApiBase,ConnectionOptions) not default constructor before calling the setup() methods");
        }

        // Sockets get the same read timeout as the request config.
        final SocketConfig socketConfig = SocketConfig.custom ().setSoTimeout (timeoutMillis).build ();
        httpClientBuilder.setDefaultSocketConfig (socketConfig);

        ConnectionSocketFactory sf = PlainConnectionSocketFactory.getSocketFactory ();
        ConnectionSocketFactory ssl = new SslSocketFactory (properties);
        // Keys must match the scheme strings used for proxy resolution. https connections use
        // SslSocketFactory built from the raw properties.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create ().register (httpsScheme, ssl).register (httpScheme, sf).build ();

        BasicLineFormatter lineFormatter = new BasicLineFormatter ();
        DefaultHttpRequestWriterFactory requestWriterFactory = new DefaultHttpRequestWriterFactory (lineFormatter);

        // Null arguments leave the library's default response parser, buffers and charset
        // settings.
        ManagedHttpClientConnectionFactory cnxFactory = new ManagedHttpClientConnectionFactory (requestWriterFactory, null, null, null);

        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager (socketFactoryRegistry, cnxFactory, null);

        // Pool sizing applies only when ReadAhead is positive: per route readAhead+2, total at
        // least 20. E.g. 4 gives 6 and 20, and 30 gives 32 and 32. Otherwise the pool keeps the
        // library defaults.
        if (readAhead > 0) {
            connectionManager.setMaxTotal (Math.max (20, readAhead + 2));
            connectionManager.setDefaultMaxPerRoute (readAhead + 2);
        }
        httpClientBuilder.setConnectionManager (connectionManager);

        // No Accept-Encoding is sent and responses are not decompressed.
        httpClientBuilder.disableContentCompression ();

        if (redirectStrategy != null)
            httpClientBuilder.setRedirectStrategy (redirectStrategy);

        // Basic uses the local BasicScheme below. The other schemes use the library factories.
        httpClientBuilder.setDefaultAuthSchemeRegistry (RegistryBuilder.<AuthSchemeProvider> create ().register ("Basic", new BasicSchemeProvider ())
                .register ("Digest", new DigestSchemeFactory ()).register ("NTLM", new NTLMSchemeFactory ()).register ("Negotiate", new SPNegoSchemeFactory ())
                .register ("Kerberos", new KerberosSchemeFactory ()).build ());

        // Zero retries, and no resending of already-sent requests: a failed request fails once.
        httpClientBuilder.setRetryHandler (retryHandler);

        if (credentialsProvider != null) {
            httpClientBuilder.setDefaultCredentialsProvider (credentialsProvider);
        }

        // The default config carries no proxy. Proxy configs are only available through the two
        // getters.
        httpClientBuilder.setDefaultRequestConfig (defaultRequestConfig);
        httpClientBuilder.setUserAgent (userAgent);
    }

    /**
     * Supplies the BasicScheme below for the Basic authentication scheme.
     */
    @Contract (threading = ThreadingBehavior.IMMUTABLE)
    private static class BasicSchemeProvider implements AuthSchemeProvider {

        @Override
        public AuthScheme create (final HttpContext context) {
            // A new instance per call, since each scheme keeps its own completion state.
            return new BasicScheme ();
        }

    }

    /**
     * Basic authentication scheme that builds the Authorization or
     * Proxy-Authorization header from the user name and password.
     */
    private static class BasicScheme extends RFC2617Scheme {
        /** The serial version UID. */
        private static final long serialVersionUID = -4505355736343428758L;
        /**
         * Stays false until a challenge has been parsed.
         */
        private boolean          complete        = false;

        public BasicScheme () {
            // This charset is passed to the parent. The header in authenticate encodes with
            // StringUtils.CHARSET instead.
            super (Consts.ASCII);
        }

        @Override
        public String getSchemeName () {
            return "basic";
        }

        @Override
        public boolean isConnectionBased () {
            return false;
        }

        @Override
        public boolean isComplete () {
            return complete;
        }

        @Override
        public void processChallenge (Header header) throws MalformedChallengeException {
            super.processChallenge (header);
            // If the parent throws on a malformed challenge, complete stays false.
            this.complete = true;
        }

        @Override
        public Header authenticate (Credentials credentials, HttpRequest request) throws AuthenticationException {
            // Delegates with an empty context.
            return authenticate (credentials, request, new BasicHttpContext ());
        }

        @Override
        public Header authenticate (final Credentials credentials, final HttpRequest request, final HttpContext context) throws AuthenticationException {
            byte[] userPrincipal = credentials.getUserPrincipal ().getName ().getBytes (StringUtils.CHARSET);
            // A null password is encoded as the text "null".
            byte[] password = (credentials.getPassword () == null ? "null" : credentials.getPassword ()).getBytes (StringUtils.CHARSET);

            // One extra byte for the ':' separator, e.g. "bob" and "pw" give "bob:pw", 6 bytes.
            byte[] s = new byte[userPrincipal.length + password.length + 1];

            System.arraycopy (userPrincipal, 0, s, 0, userPrincipal.length);
            s[userPrincipal.length] = ':';
            System.arraycopy (password, 0, s, userPrincipal.length + 1, password.length);

            char[] temp = Base64Util.encode (s);

            final String headerName;
            // The proxy flag comes from the challenge handled by the parent.
            if (this.isProxy ()) {
                headerName = "Proxy-Authorization";
            } else {
                headerName = "Authorization";
            }

            // 8 is the length of ": Basic ".
            CharArrayBuffer buffer = new CharArrayBuffer (headerName.length () + 8 + temp.length);
            buffer.append (headerName);
            buffer.append (": Basic ");
            buffer.append (temp, 0, temp.length);

            return new BufferedHeader (buffer);
        }

    }
}
