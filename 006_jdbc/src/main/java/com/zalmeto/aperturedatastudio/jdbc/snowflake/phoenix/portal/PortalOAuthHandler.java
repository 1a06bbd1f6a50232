package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.portal;

import com.ddtek.portal.api.ConstantsAPI;
import com.ddtek.portal.api.LoggerAPI;
import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.OAuthHandlerAPI;
import com.ddtek.portal.api.ResponseAPI;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CoreUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.IdGenerator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.Base64Codec;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rowio.BufferWriter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rowio.ByteBufferReader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config.OAuthConfig;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config.RedirectListener;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config.ThreadUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyErrorWrapper;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.HttpResponseBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.PathResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Shared code for processing various OAuth related requests.
 * 
 */
public class PortalOAuthHandler implements ConstantsAPI, OAuthHandlerAPI {

    /**
     * Bucket holding all pending oauth requests. The key is the path of the
     * redirect URI of the request.
     * 
     */
    static Map<String, OAuthConfig> redirects = new ConcurrentHashMap<String, OAuthConfig>();

    /** Name of the request parameter holding the id of a pending request */
    static final String OAUTH_REQUEST_IDENTIFIER = "oAuthID";

    /**
     * These codes are used as the status of JNI responses in place of HTTP codes.
     */
    public static final int OAR_RC_ERROR = 0;
    public static final int OAR_RC_SUCCESS = 1;

    private final int port;
    private final String adapter;

    String traceName;

    /** How long doOAuth2Authorize waits for a pending login, in milliseconds (0 or less: no limit). */
    int timeoutInMillis;

    /**
     * Creates the handler.
     * 
     * @param adapter
     * @param port
     */
    public PortalOAuthHandler(String adapter, int port) {
        this.adapter = adapter;
        this.port = port;
        try {
            // Tracing is on only when this variable is set, and "J" is appended to its value to
            // form the file name. A failure while reading it leaves tracing off.
            this.traceName = System.getenv("DDTEK.portalTraceFile");
            if (traceName != null)
                traceName += "J";
        } catch (Exception e) {
            // ignore at this point
        }
    }

    /**
     * Print a trace message without relying on LogAPI.
     * 
     * @param msg
     */
    void tracePrint(String msg) {
        if (traceName != null) {
            File fh = PathResolver.resolvePath(traceName, null);
            // The file is opened in append mode on every call. Each line is the thread id, the
            // time in milliseconds and the message.
            try (PrintWriter pw = new PrintWriter(new FileOutputStream(fh, true))) {
                pw.println(Thread.currentThread().getId() + " " + System.currentTimeMillis() + " " + msg);
            } catch (IOException ignore) {
                // trace is for debugging and support purposes.
                // so, ignore any error
            }
        }
    }

    /**
     * Either returns the access/refresh tokens of the pending request named by
     * the oAuthID header as a Json object, or registers a new request and
     * returns its id.
     * 
     * @param reqHeaders headers from original request
     * @return Json response
     * @throws IOException
     */
    @Override
    public HttpResponseBuilder doOAuth2Authorize(Map<String, String> reqHeaders) throws IOException {
        tracePrint("doOAuth2Authorize()");
        HttpResponseBuilder responseBuilder = null;
        if (reqHeaders.containsKey(OAUTH_REQUEST_IDENTIFIER)) {
            String oauthId = reqHeaders.get(OAUTH_REQUEST_IDENTIFIER);
            final OAuthConfig oauth = redirects.get(oauthId);
            if (oauth != null) {
                // Wait for redirect response if pending
                if (oauth.pending) {
                    if (traceName != null) {
                        tracePrint("doOAuth2Authorize(" + oauthId + "): Waiting for bucket");
                    }
                    // Polls every 100 ms until pending is cleared or, with a timeout set, until
                    // it has waited that long, which fails the login. In this class pending is
                    // cleared only by doOAuth2Token and parseResponse.
                    long waitStart = System.currentTimeMillis();
                    while (oauth.pending) {
                        if (timeoutInMillis > 0 && System.currentTimeMillis() - waitStart >= timeoutInMillis) {
                            oauth.error = "OAuth login timed out";
                            break;
                        }
                        ThreadUtils.sleep(100L);
                    }
                }
                JSONObject jobj = new JSONObject();
                // A non-blank error takes precedence over any tokens. A blank error counts as
                // none.
                if (oauth.error != null && !oauth.error.trim().isEmpty()) {
                    jobj.put("err", oauth.error);
                    jobj.put("msg", "oauth failed");
                } else {
                    jobj.put("at", oauth.accessToken);
                    jobj.put("rt", oauth.refreshToken);
                    jobj.put("code", oauth.authCode);
                }
                String responseAuth = jobj.toString();
                if (traceName != null) {
                    // tokens are not written to the trace
                    tracePrint("doOAuth2Authorize(" + oauthId + "): redirects: "
                            + (jobj.has("err") ? responseAuth : "tokens returned"));
                }
                responseBuilder = new HttpResponseBuilder().mime(MIME.JSON).body(responseAuth).status(200);
                // The entry is removed after one read. A second call with the same id gets the 400
                // "No OAuth Request Found" response.
                redirects.remove(oauthId);

            } else {
                if (traceName != null) {
                    tracePrint("doOAuth2Authorize(" + oauthId + "): " + redirects.toString());
                }

                JSONObject jobj = new JSONObject();
                jobj.put("err", "No OAuth Request Found");
                jobj.put("msg", "Token Expired");
                responseBuilder = new HttpResponseBuilder().mime(MIME.JSON).jsonBody(jobj).status(400);
            }
            // don't need listener anymore
            if (oauth != null && oauth.redirectListener != null) {
                // Only a found entry can hold a listener. It is closed after the response is
                // built, whichever result it carries.
                oauth.redirectListener.close();
            }

            return responseBuilder;
        } // else: no such key (case: new oauth request)

        OAuthConfig oauth = new OAuthConfig();
        oauth.redirectUri = reqHeaders.get("ru");
        String driverVersion = reqHeaders.get("dv");

        Map<String, com.ddtek.portal.api.IssueAPI> errors = new LinkedHashMap<>();

        try {
            // loadConfig is given oauth. authUri and tokenUri are checked on it right after.
            ConnectionOptions opts = MetadataConfigLoader.loadConfig(adapter, driverVersion, errors, oauth);
            if (opts == null) {
                // The URL could not be read: loadConfig stored its error under "globalError".
                return new HttpResponseBuilder().mime(MIME.JSON).jsonBody(PropertyErrorWrapper.toJsonObject(errors)).status(400);
            }

            // save the secured props in oauth object.
            oauth.clientId = MetadataConfigLoader.readProperty("ClientID", "secret", opts, true);
            oauth.clientSecret = MetadataConfigLoader.readProperty("ClientSecret", "secret", opts, true);

            if (oauth.authUri == null) {
                throw PhoenixErrorFactory.createUnspecifiedPropertyError("AuthURI");
            }
            if (oauth.tokenUri == null) {
                throw PhoenixErrorFactory.createUnspecifiedPropertyError("TokenURI");
            }

            // set up the PKCE parameters when PKCE authentication is used.
            boolean isPkce = opts.getInteger("authenticationMethod").intValue() == 56;
            if (isPkce) {
                // 96 bytes encode to 128 Base64 characters with no '=' padding, because 96 is a
                // multiple of 3.
                byte[] randombytes = IdGenerator.secureRandom.generateSeed(96);
                oauth.codeVerifier = new String(Base64Codec.encode(randombytes, 0, null, 0, randombytes.length))
                        .replace('+', '-').replace('/', '_');

                try {
                    MessageDigest d = MessageDigest.getInstance("SHA-256");
                    d.update(oauth.codeVerifier.getBytes(StandardCharsets.US_ASCII));
                    byte[] hashed = d.digest();
                    // SHA-256 gives 32 bytes, which encode to 44 Base64 characters ending in one
                    // '='. Removing it leaves 43.
                    String hashBase64 = new String(Base64Codec.encode(hashed, 0, null, 0, hashed.length))
                            .replace('+', '-').replace('/', '_');
                    // The code challenge is sent without padding.
                    oauth.codeChallenge = CoreUtils.removeTrailing((CharSequence) hashBase64, '=');
                } catch (NoSuchAlgorithmException nsae) {
                    throw PhoenixErrorFactory.createErrorWithCause(null, nsae, 9937);
                }
            }

        } catch (PhoenixException e) {
            // Property errors collected by loadConfig are returned together with the exception
            // under "globalError". Nothing is added to redirects on this path.
            errors.put("globalError", new PropertyErrorWrapper(e));
            JSONObject jobj = PropertyErrorWrapper.toJsonObject(errors);
            return new HttpResponseBuilder().mime(MIME.JSON).jsonBody(jobj).status(400);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }

        try {
            URIBuilder uriBuilder = null;
            if (oauth.redirectUri == null) {
                uriBuilder = new URIBuilder("http://localhost");
                uriBuilder.setPort(this.port);
                oauth.redirectUri = uriBuilder.toString();
            } else {
                uriBuilder = new URIBuilder(oauth.redirectUri);
                if (uriBuilder.getPort() <= 0) {
                    uriBuilder.setPort(this.port);
                    oauth.redirectUri = uriBuilder.toString();
                }
            }
            // The path of the redirect URI is both the map key and the oAuthID returned to the
            // caller. doOAuth2Token later finds the entry by matching the callback path against
            // it.
            String dictKey = uriBuilder.build().getPath();

            // Add to pending requests
            oauth.pending = true;
            // pending is set before the entry is published, so a waiting doOAuth2Authorize never
            // sees a non-pending entry that has no tokens or error yet. A later request with the
            // same redirect path replaces this entry.
            redirects.put(dictKey, oauth);

            // Now form authorization request
            URIBuilder uriAuth = new URIBuilder(oauth.authUri);
            uriAuth.setParameter("client_id", oauth.clientId);
            uriAuth.setParameter("redirect_uri", oauth.redirectUri);
            uriAuth.setParameter("response_type", "code");
            uriAuth.setParameter("access_type", "offline");
            uriAuth.setParameter("approval_prompt", "force");

            if (oauth.scope != null) {
                uriAuth.setParameter("scope", oauth.scope);
            }

            if (!StringUtils.isBlank(oauth.state)) {
                uriAuth.setParameter("state", oauth.state);
            }

            if (oauth.codeChallenge != null && oauth.codeVerifier != null) {
                uriAuth.setParameter("code_challenge_method", "S256");
                uriAuth.setParameter("code_challenge", oauth.codeChallenge);
            }

            // authUri is replaced by the full authorization URI with its query. doOAuthRedirect
            // sends this value as the Location header.
            oauth.authUri = uriAuth.build();
            if (traceName != null) {
                tracePrint("doOAuth2Authorize(" + dictKey + "): added: " + oauth.toString());
            }

            JSONObject jobj = new JSONObject();
            jobj.put("success", true);
            jobj.put("oAuthID", dictKey);
            return new HttpResponseBuilder().mime(MIME.JSON).jsonBody(jobj).status(200);

        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns a redirect to the authorization URI of the pending request named
     * in the query, starting a local listener for the redirect if needed.
     * 
     * @return HTTP Redirect response.
     * @throws IOException
     */
    @Override
    public HttpResponseBuilder doOAuthRedirect(String uri) throws IOException {
        if (traceName != null)
            tracePrint("doOAuthRedirect(" + uri + ')');

        // Create a Map out of the parameters and see if there is a oauth Id to look up
        Map<String, String> parameters = new HashMap<>();
        // Without '?', indexOf gives -1 and the whole string is parsed as the query.
        String queryString = uri.substring(uri.indexOf('?') + 1);

        for (String param : queryString.split("&")) {
            int pos = param.indexOf('=');
            if (pos < 0) {
                continue;
            }
            String key = param.substring(0, pos);
            String val = URLDecoder.decode(param.substring(pos + 1), "UTF-8");
            if (!StringUtils.isEmpty(val) || OAUTH_REQUEST_IDENTIFIER.equalsIgnoreCase(key)) {
                parameters.put(key, val.trim());
            }
        }

        if (parameters.containsKey(OAUTH_REQUEST_IDENTIFIER)) {
            String oauthId = parameters.get(OAUTH_REQUEST_IDENTIFIER);
            if (redirects.containsKey(oauthId)) {
                HttpResponseBuilder response = new HttpResponseBuilder().status(302).mime(MIME.HTML)
                        .header("Location", redirects.get(oauthId).authUri);
                // The listener is started before the redirect is returned, so it is running when
                // the browser comes back.
                setupRedirectHandler(redirects.get(oauthId));
                if (traceName != null) {
                    tracePrint("doOAuthRedirect(" + oauthId + "): " + response.toString());
                }
                return response;
            }
            if (traceName != null) {
                tracePrint("doOAuthRedirect(" + oauthId + "): " + redirects.toString());
            }
        } else if (traceName != null) {
            tracePrint("doOAuthRedirect(" + uri + "): no " + OAUTH_REQUEST_IDENTIFIER);
        }
        return new HttpResponseBuilder().status(404);
    }

    /**
     * Starts a listener to catch the redirect, if a new port is to be used for the
     * redirect URL.
     * 
     * @param oauth
     * @throws IOException
     */
    private void setupRedirectHandler(OAuthConfig oauth) throws IOException {
        try {
            if (oauth.redirectUri != null) {
                URIBuilder uriBuilder = new URIBuilder(oauth.redirectUri);
                // A listener is started only when the redirect port differs from this handler's
                // port. With the same port, this handler's own server receives the callback.
                if (uriBuilder.getPort() != port) {
                    // we use the same handler for the redirect runnable.
                    oauth.redirectListener = new RedirectListener(this, uriBuilder.getPort());
                    oauth.redirectListener.start();
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns the access/refresh tokens for an authorization code received after
     * the OAuth2 authentication process
     * 
     * @param path URL path of request, including parameters
     * @return OK response
     * @throws IOException Error
     */
    @Override
    public HttpResponseBuilder doOAuth2Token(String path) throws IOException {

        if (traceName != null) {
            tracePrint("doOAuth2Token(" + path + ')');
        }
        // Check if there is an associated pending request.
        OAuthConfig oauth = null;
        // Matches by path prefix, so an empty key matches every path. If several keys match, the
        // last one iterated wins, and ConcurrentHashMap gives no iteration order.
        for (Map.Entry<String, OAuthConfig> entry : redirects.entrySet()) {
            if (path.startsWith(entry.getKey())) {
                oauth = entry.getValue();
            }
        }
        if (oauth == null) {
            if (traceName != null) {
                tracePrint("doOAuth2Token(" + path + "): " + redirects.toString());
            }
            // null means the path belongs to no pending request of this handler.
            return null;
        }

        // Now get the auth code
        String query = path.substring(path.indexOf('?') + 1);
        String[] params = query.split("&");
        String authCode = null;
        StringBuilder error = new StringBuilder();
        // Scanning stops at the first code= parameter. error, error_description and error_uri are
        // appended in the order seen, and any that come after code are not read.
        for (String nvp : params) {
            if (nvp.startsWith("code=")) {
                authCode = URLDecoder.decode(nvp.substring(5), "UTF-8");
                break;
            }
            if (nvp.startsWith("error=")) {
                String err = URLDecoder.decode(nvp.substring(6), "UTF-8");
                error.append(err);
            }
            if (nvp.startsWith("error_description=")) {
                String err = URLDecoder.decode(nvp.substring(18), "UTF-8");
                error.append(" Description: " + err);
            }
            if (nvp.startsWith("error_uri=")) {
                String err = URLDecoder.decode(nvp.substring(10), "UTF-8");
                error.append(" Link: " + err);
            }
        }
        final HttpResponseBuilder response;
        if (authCode != null) {
            // Get tokens
            oauth.authCode = authCode;

            int status = 0;

            // acquire and release are paired through finally, so the shared client is released
            // even when execute or parsing throws.
            CloseableHttpClient client = SharedHttpClientHolder.acquire();
            try {
                HttpPost post = this.createPost(oauth);

                try (CloseableHttpResponse tokenResponse = client.execute(post)) {
                    status = parseResponse(oauth, tokenResponse);
                }
                // reset runs after the response is closed by try-with-resources.
                post.reset();

            } finally {
                // releasing all anyway
                SharedHttpClientHolder.release();
            }

            // pending still set after parseResponse means the token endpoint did not return 200,
            // and status holds its code. Clearing pending releases the waiting doOAuth2Authorize
            // with the error.
            if (oauth.pending) {
                if (oauth.error == null || oauth.error.trim().isEmpty()) {
                    oauth.error = "OAuth Token Generation Failed , Unknown Error";
                }

                oauth.pending = false; // Only return one response
                response = new HttpResponseBuilder().mime(MIME.HTML)
                        .body(getOAuthHTMLResponse("OAuth Failed", oauth.error)).status(status);
                if (traceName != null) {
                    tracePrint("doOAuth2Token (" + path + "): " + authCode + ", " + oauth.error);
                }
            } else {
                response = new HttpResponseBuilder()
                        .body(getOAuthHTMLResponse("Retrieve OAuth2 Tokens", "Received verification code. Closing..."))
                        .mime(MIME.HTML).status(200);
                if (traceName != null) {
                    tracePrint("doOAuth2Token (" + path + "): " + "Received verification code.");
                }
            }
        } else {
            // Without a code, oauth.error keeps its earlier value when the callback carries no
            // error text. pending is cleared either way, so the waiter is released.
            if (!error.toString().trim().isEmpty()) {
                oauth.error = error.toString();
            }
            oauth.pending = false;
            if (traceName != null) {
                tracePrint("doOAuth2Token (" + path + "): " + oauth.error);
            }
            response = new HttpResponseBuilder().mime(MIME.HTML)
                    .body(getOAuthHTMLResponse("OAuth Failed", oauth.error)).status(500);
        }

        return response;
    }

    /**
     * Builds the token request for the given pending request.
     * 
     * @param oauth
     * @return {@link HttpPost}
     */
    private HttpPost createPost(OAuthConfig oauth) {
        HttpPost post = new HttpPost(oauth.tokenUri);
        post.addHeader("Accept", "application/json");

        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("code", oauth.authCode));
        params.add(new BasicNameValuePair("grant_type", "authorization_code"));
        params.add(new BasicNameValuePair("redirect_uri", oauth.redirectUri));
        params.add(new BasicNameValuePair("scope", oauth.scope));

        // With the Basic scheme the client credentials go in the Authorization header; otherwise
        // they go in the form body.
        if ("Basic".equalsIgnoreCase(oauth.authScheme)) {
            post.setHeader("Authorization",
                    CoreUtils.encodeBasicAuth(oauth.clientId + ':' + oauth.clientSecret));
        } else {
            params.add(new BasicNameValuePair("client_id", oauth.clientId));
            params.add(new BasicNameValuePair("client_secret", oauth.clientSecret));
        }

        // The verifier is sent only when the challenge was also set in doOAuth2Authorize. This
        // keeps the two requests consistent.
        if (oauth.codeChallenge != null && oauth.codeVerifier != null) {
            params.add(new BasicNameValuePair("code_verifier", oauth.codeVerifier));
        }

        try {
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Should never happen
        }
        return post;
    }

    /**
     * Parse the given response to get tokens or error status.
     * 
     * @param oauth
     * @param tokenResponse
     * @return status
     * @throws IOException
     * @throws UnsupportedOperationException
     */
    private int parseResponse(OAuthConfig oauth, CloseableHttpResponse tokenResponse)
            throws UnsupportedOperationException, IOException {
        int statusCode = tokenResponse.getStatusLine().getStatusCode();
        // Only 200 counts as success, so any other code leaves pending set. A missing access_token
        // or refresh_token stays null.
        if (200 == statusCode) {
            String resp = EntityUtils.toString(tokenResponse.getEntity());
            JSONObject respObj = new JSONObject(resp);

            if (respObj.has("access_token")) {
                oauth.accessToken = (String) respObj.get("access_token");
            }

            if (respObj.has("refresh_token")) {
                oauth.refreshToken = (String) respObj.get("refresh_token");
            }

            oauth.pending = false;
        } else {
            // On failure the response body becomes the error text. If reading fails, a second read
            // is tried and oauth.error keeps its earlier value.
            try {
                oauth.error = new String(
                        CoreUtils.readStream(tokenResponse.getEntity().getContent(), null),
                        StandardCharsets.UTF_8);
            } catch (Exception e1) {
                // try something else to get error message
                try {
                    oauth.error = EntityUtils.toString(tokenResponse.getEntity());
                } catch (Exception ignore) {
                }
            }
        }
        return statusCode;
    }

    /**
     * Get OAuth2 response HTML, to close redirected browser window.
     * 
     * @param title
     *            Title for window
     * @param body
     *            Body for window
     * @return HTML string
     */
    private String getOAuthHTMLResponse(final String title, final String body) {
        StringBuilder sb = new StringBuilder();
        // Only body is escaped. title is inserted as given, and the callers here pass fixed text.
        sb.append("<html>").append("\r\n").append("\t<head>").append("\r\n").append("\t\t<title>").append(title)
                .append("</title>").append("\r\n").append("\t</head>").append("\r\n").append("\t<script>")
                .append("\r\n")
                .append("\t\twindow.setTimeout(function() { window.open(\"\", \"_self\", \"\"); window.close(); }, 1000);")
                .append("\r\n").append("\t\tif (window.opener) { window.opener.checkToken(); }").append("\r\n")
                .append("\t</script>").append("\r\n").append("\t<body>").append("\r\n").append("\t\t<p>")
                .append(escapeHtml(body))
                .append(" Closing...</p>").append("\r\n").append("\t</body>").append("\r\n").append("</html>");
        return sb.toString();
    }

    /**
     * Escapes HTML special characters; null stays null.
     */
    private static String escapeHtml(String text) {
        // Any other character, including non-ASCII, is copied unchanged.
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Packages a ResponseAPI as a type byte, the status, the MIME type and the
     * entity.
     * 
     * @param resp
     * @return
     */
    public byte[] serializeResponse(ResponseAPI resp) {
        // The initial size is 1 type byte, 4 status bytes, the MIME length and the entity. For
        // example, "text/html" with 100 entity bytes gives 114. The writer's buffer is what is
        // returned.
        byte[] buffer = new byte[1 + 4 + resp.getMIME().length() + ((byte[]) resp.getEntity()).length];
        try (BufferWriter writer = new BufferWriter(buffer)) {
            writer.writeByte(1);
            writer.writeInt(resp.getStatus());
            writer.writeString(resp.getMIME());
            writer.writeByteArray((byte[]) resp.getEntity());
            buffer = writer.getBuffer();
        } catch (IOException ignore) {
        }
        return buffer;
    }

    // ODBC/JNI entry points
    protected HttpResponseBuilder odbcLoadDriver(LoggerAPI logger, String driverClassName) {

        // The status is OAR_RC_SUCCESS or OAR_RC_ERROR, not an HTTP code.
        int status = OAR_RC_SUCCESS;
        StringBuilder b = new StringBuilder("loadDriver");
        b.append("\r\n");
        b.append("packaged name: ");
        b.append(driverClassName);
        b.append("\r\n");
        b.append("status: ");

        try {
            Class.forName(driverClassName);
            b.append("success");

            // write to log file for analysis
            logger.startLogMessage().addLogPair("class", driverClassName).addLogPair("status", "success")
                .log(Level.CONFIG, "JniOAuthHandler.loadDriver");

        } catch (Exception e) {
            status = OAR_RC_ERROR;
            b.append(e.getMessage());

            // write to log file for analysis
            logger.startLogMessage().addLogPair("class", driverClassName).addLogPair("status", "fail")
                .addException(e, true).log(Level.SEVERE, "JniOAuthHandler.loadDriver");

        }
        return new HttpResponseBuilder().mime(MIME.TEXT).status(status).body(b);
    }

    /**
     * Reads the request headers from a JNI buffer (a pair count, then name/value
     * pairs) and passes them to doOAuth2Authorize.
     * 
     * @param buffer byte buffer containing request (OAuth request info).
     * @return Json response, or a text error response.
     */
    public HttpResponseBuilder odbcDoOAuth2Authorize(byte[] buffer) {
        HttpResponseBuilder response;
        try {
            // At least 4 bytes are needed for the leading pair count.
            if (buffer == null || buffer.length < 4) {
                throw new IllegalArgumentException("jniDoOAuth2Authorize: invalid data provided via JNI");
            }

            Map<String, String> reqHeaders = new HashMap<>();
            try (ByteBufferReader reader = new ByteBufferReader(buffer, 0, buffer.length)) {
                // Each pair is read as name then value. A repeated name keeps the last value.
                int pairCount = reader.readInt();
                for (int i = 0; i < pairCount; i++)
                    reqHeaders.put(reader.readString(), reader.readString());
            }

            response = this.doOAuth2Authorize(reqHeaders);
        } catch (Exception e) {
            String msg = e.getMessage();
            response = new HttpResponseBuilder().mime(MIME.TEXT).body(msg).status(OAR_RC_ERROR);
        }
        return response;
    }

    /**
     * Get the Auth tokens.
     */
    public HttpResponseBuilder odbcDoOAuth2Token(String uri) {
        HttpResponseBuilder response = null;
        try {
            // doOAuth2Token returns null for a path with no pending request, and that null is
            // passed through.
            response = this.doOAuth2Token(uri);
        } catch (Exception e) {
            String msg = e.getMessage();
            response = new HttpResponseBuilder().mime(MIME.TEXT).status(OAR_RC_ERROR).body(msg);

        }
        return response;
    }

    /**
     * Calls doOAuthRedirect; a redirect is returned with status 200 and its
     * text as body.
     * 
     * @param uri
     * @return Jni response.
     */
    public HttpResponseBuilder odbcDoOAuthRedirect(String uri) {
        HttpResponseBuilder response;
        try {
            response = this.doOAuthRedirect(uri);
            // A 302 is turned into 200 with the builder's text as body, so the JNI caller gets the
            // redirect as data. Other statuses, such as 404, are returned unchanged.
            if (response.getStatus() == 302) {
                response.rawBody(response.toString().getBytes(StandardCharsets.UTF_8));
                response.status(200);
            }
        } catch (Exception e) {
            response = new HttpResponseBuilder().status(OAR_RC_ERROR).mime(MIME.TEXT).body(e.getMessage());
        }

        return response;
    }
}
