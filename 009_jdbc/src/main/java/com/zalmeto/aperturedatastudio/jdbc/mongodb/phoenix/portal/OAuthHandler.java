package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.portal;

import com.ddtek.portal.api.IssueAPI;
import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.OAuthHandlerAPI;
import com.ddtek.portal.api.ResponseAPI;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.ConnectionPropertyKeys;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config.ConfigUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config.OAuthParams;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.DriverPropertiesJson;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ResponseBuilder;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The OAuth 2 authorization-code login the configuration UI runs for the driver named adapter:
 * doOAuth2Authorize registers a login (endpoints and client credentials from the connection
 * properties, PKCE values for OAuth2-PKCE) and later hands back its tokens, doOAuthRedirect sends
 * the browser to the authorization page, and doOAuth2Token takes the browser's callback and
 * exchanges the code at the token endpoint. port is the port the host serves these pages on; a
 * redirect URI on another port gets a listener of its own.
 */
public class OAuthHandler implements OAuthHandlerAPI {

    /** Pending logins by the path of their redirect URI (also the oAuthID handed to the UI). */
    static final Map<String, Login> redirects = new ConcurrentHashMap<>();

    static final String OAUTH_REQUEST_IDENTIFIER = "oAuthID";

    /** How long doOAuth2Authorize waits for a pending login before it fails the login. */
    static long loginTimeoutMillis = 5 * 60 * 1000L;

    private final String adapter;
    private final int port;

    public OAuthHandler(String adapter, int port) {
        this.adapter = adapter;
        this.port = port;
    }

    /**
     * With an oAuthID header: waits for that login to finish (at most loginTimeoutMillis, then it
     * fails) and answers its tokens (or error) as JSON, once. Without: registers a new login from
     * the ru (redirect URI) and dv (driver version / URL) headers and answers its oAuthID.
     */
    @Override
    public ResponseAPI doOAuth2Authorize(Map<String, String> reqHeaders) throws IOException {
        if (reqHeaders.containsKey(OAUTH_REQUEST_IDENTIFIER)) {
            String oauthId = reqHeaders.get(OAUTH_REQUEST_IDENTIFIER);
            Login oauth = redirects.get(oauthId);
            ResponseBuilder response;
            JSONObject jobj = new JSONObject();
            if (oauth != null) {
                long waitStart = System.currentTimeMillis();
                while (oauth.pending) {
                    if (System.currentTimeMillis() - waitStart >= loginTimeoutMillis) {
                        oauth.error = "OAuth login timed out";
                        break;
                    }
                    ConfigUtils.pause(100);
                }
                if (oauth.error != null && !oauth.error.trim().isEmpty()) {
                    jobj.put("err", oauth.error);
                    jobj.put("msg", "oauth failed");
                } else {
                    jobj.put("at", oauth.accessToken);
                    jobj.put("rt", oauth.refreshToken);
                    jobj.put("code", oauth.authCode);
                }
                response = new ResponseBuilder().mime(MIME.JSON).json(jobj).status(200);
                redirects.remove(oauthId);
                if (oauth.listener != null) {
                    oauth.listener.close();
                }
            } else {
                jobj.put("err", "No OAuth Request Found");
                jobj.put("msg", "Token Expired");
                response = new ResponseBuilder().mime(MIME.JSON).json(jobj).status(400);
            }
            return response;
        }

        Login oauth = new Login();
        oauth.redirectUri = reqHeaders.get("ru");
        Map<String, IssueAPI> errors = new LinkedHashMap<>();
        try {
            ConnectionOptions opts = ConnectionConfigs.loadOptions(adapter, reqHeaders.get("dv"), errors, oauth);
            if (opts == null) {
                return new ResponseBuilder().mime(MIME.JSON).json(DriverPropertiesJson.toJson(errors)).status(400);
            }
            oauth.clientId = ConnectionConfigs.getOption("ClientID", "secret", opts, true);
            oauth.clientSecret = ConnectionConfigs.getOption("ClientSecret", "secret", opts, true);
            if (oauth.authUri == null) {
                throw ExceptionFactory.missingRequiredOption("AuthURI");
            }
            if (oauth.tokenUri == null) {
                throw ExceptionFactory.missingRequiredOption("TokenURI");
            }
            Integer method = opts.getInteger(ConnectionPropertyKeys.AUTHENTICATION_METHOD_KEY);
            if (method != null && method == ConnectionPropertyKeys.OAUTH2_PKCE_AUTH_CODE) {
                byte[] random = new byte[96];
                new SecureRandom().nextBytes(random);
                Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
                oauth.codeVerifier = encoder.encodeToString(random);
                try {
                    MessageDigest d = MessageDigest.getInstance("SHA-256");
                    oauth.codeChallenge = encoder.encodeToString(d.digest(oauth.codeVerifier.getBytes(StandardCharsets.US_ASCII)));
                } catch (NoSuchAlgorithmException e) {
                    throw ExceptionFactory.newException(null, e, 9937);
                }
            }
        } catch (PhoenixException e) {
            errors.put("globalError", new DriverPropertiesJson(e));
            return new ResponseBuilder().mime(MIME.JSON).json(DriverPropertiesJson.toJson(errors)).status(400);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }

        try {
            URIBuilder uriBuilder;
            if (oauth.redirectUri == null) {
                uriBuilder = new URIBuilder("http://localhost");
                uriBuilder.setPort(port);
                oauth.redirectUri = uriBuilder.toString();
            } else {
                uriBuilder = new URIBuilder(oauth.redirectUri);
                if (uriBuilder.getPort() <= 0) {
                    uriBuilder.setPort(port);
                    oauth.redirectUri = uriBuilder.toString();
                }
            }
            String dictKey = uriBuilder.build().getPath();
            // pending before publishing, so a waiter never sees an unfinished login as done
            oauth.pending = true;
            redirects.put(dictKey, oauth);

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
            // from here on authUri is the full authorization request doOAuthRedirect sends to
            oauth.authUri = uriAuth.build();

            JSONObject jobj = new JSONObject();
            jobj.put("success", true);
            jobj.put(OAUTH_REQUEST_IDENTIFIER, dictKey);
            return new ResponseBuilder().mime(MIME.JSON).json(jobj).status(200);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** A 302 to the authorization page of the login named by the oAuthID parameter; else 404. */
    @Override
    public ResponseAPI doOAuthRedirect(String uri) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        for (String param : uri.substring(uri.indexOf('?') + 1).split("&")) {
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
        String oauthId = parameters.get(OAUTH_REQUEST_IDENTIFIER);
        Login oauth = oauthId == null ? null : redirects.get(oauthId);
        if (oauth != null) {
            ResponseBuilder response = new ResponseBuilder().status(302).mime(MIME.HTML)
                    .header("Location", String.valueOf(oauth.authUri));
            // the listener runs before the browser is sent away, so it catches the way back
            setupRedirectHandler(oauth);
            return response;
        }
        return new ResponseBuilder().status(404);
    }

    /** A redirect URI on another port than the host's gets a listener of its own. */
    private void setupRedirectHandler(Login oauth) throws IOException {
        try {
            if (oauth.redirectUri != null) {
                int redirectPort = new URIBuilder(oauth.redirectUri).getPort();
                if (redirectPort != port) {
                    if (oauth.listener == null) {
                        oauth.listener = new RedirectListener(this, redirectPort);
                    }
                    oauth.listener.start();
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The browser's callback (path with query): exchanges its code for the tokens of the pending
     * login the path belongs to and answers a page that closes itself; null when the path belongs
     * to no pending login.
     */
    @Override
    public ResponseAPI doOAuth2Token(String path) throws IOException {
        Login oauth = null;
        for (Map.Entry<String, Login> entry : redirects.entrySet()) {
            if (path.startsWith(entry.getKey())) {
                oauth = entry.getValue();
            }
        }
        if (oauth == null) {
            return null;
        }
        String authCode = null;
        StringBuilder error = new StringBuilder();
        for (String nvp : path.substring(path.indexOf('?') + 1).split("&")) {
            if (nvp.startsWith("code=")) {
                authCode = URLDecoder.decode(nvp.substring(5), "UTF-8");
                break;
            }
            if (nvp.startsWith("error=")) {
                error.append(URLDecoder.decode(nvp.substring(6), "UTF-8"));
            }
            if (nvp.startsWith("error_description=")) {
                error.append(" Description: ").append(URLDecoder.decode(nvp.substring(18), "UTF-8"));
            }
            if (nvp.startsWith("error_uri=")) {
                error.append(" Link: ").append(URLDecoder.decode(nvp.substring(10), "UTF-8"));
            }
        }
        if (authCode == null) {
            if (error.toString().trim().isEmpty()) {
                // neither code nor error: not the callback, the login stays pending
                return null;
            }
            oauth.error = error.toString();
            oauth.pending = false;
            return new ResponseBuilder().mime(MIME.HTML).body(htmlPage("OAuth Failed", oauth.error)).status(500);
        }
        oauth.authCode = authCode;
        int status;
        CloseableHttpClient client = IdleHttpClientHolder.acquire();
        try {
            HttpPost post = createPost(oauth);
            try (CloseableHttpResponse tokenResponse = client.execute(post)) {
                status = parseResponse(oauth, tokenResponse);
            }
            post.reset();
        } catch (IOException | RuntimeException e) {
            oauth.error = "OAuth Token Generation Failed , " + e;
            oauth.pending = false;
            throw e;
        } finally {
            IdleHttpClientHolder.release();
        }
        // still pending: the token endpoint did not answer 200
        if (oauth.pending) {
            if (oauth.error == null || oauth.error.trim().isEmpty()) {
                oauth.error = "OAuth Token Generation Failed , Unknown Error";
            }
            oauth.pending = false;
            return new ResponseBuilder().mime(MIME.HTML).body(htmlPage("OAuth Failed", oauth.error)).status(status);
        }
        return new ResponseBuilder().mime(MIME.HTML)
                .body(htmlPage("Retrieve OAuth2 Tokens", "Received verification code. Closing...")).status(200);
    }

    private HttpPost createPost(Login oauth) {
        HttpPost post = new HttpPost(oauth.tokenUri);
        post.addHeader("Accept", "application/json");
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("code", oauth.authCode));
        params.add(new BasicNameValuePair("grant_type", "authorization_code"));
        params.add(new BasicNameValuePair("redirect_uri", oauth.redirectUri));
        params.add(new BasicNameValuePair("scope", oauth.scope));
        // ClientCredentialsMode Basic sends the client credentials in the Authorization header
        if ("Basic".equalsIgnoreCase(oauth.clientCredentialsMode)) {
            post.setHeader("Authorization", StringUtils.encodeBasicAuth(oauth.clientId + ':' + oauth.clientSecret));
        } else {
            params.add(new BasicNameValuePair("client_id", oauth.clientId));
            params.add(new BasicNameValuePair("client_secret", oauth.clientSecret));
        }
        if (oauth.codeChallenge != null && oauth.codeVerifier != null) {
            params.add(new BasicNameValuePair("code_verifier", oauth.codeVerifier));
        }
        post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        return post;
    }

    /** Takes the tokens of a 200 answer (pending ends); any other answer's body becomes the error. */
    private int parseResponse(Login oauth, CloseableHttpResponse tokenResponse) throws IOException {
        int statusCode = tokenResponse.getStatusLine().getStatusCode();
        if (statusCode == 200) {
            JSONObject respObj = new JSONObject(EntityUtils.toString(tokenResponse.getEntity()));
            if (respObj.has("access_token")) {
                oauth.accessToken = respObj.getString("access_token");
            }
            if (respObj.has("refresh_token")) {
                oauth.refreshToken = respObj.getString("refresh_token");
            }
            oauth.pending = false;
        } else {
            try {
                oauth.error = EntityUtils.toString(tokenResponse.getEntity(), StandardCharsets.UTF_8);
            } catch (Exception ignore) {
                // the error keeps its earlier text
            }
        }
        return statusCode;
    }

    /** A page that closes its window after a second and tells the opener to look for the token. */
    private static String htmlPage(String title, String body) {
        return "<html>\r\n\t<head>\r\n\t\t<title>" + title + "</title>\r\n\t</head>\r\n\t<script>\r\n"
                + "\t\twindow.setTimeout(function() { window.open(\"\", \"_self\", \"\"); window.close(); }, 1000);\r\n"
                + "\t\tif (window.opener) { window.opener.checkToken(); }\r\n\t</script>\r\n\t<body>\r\n\t\t<p>"
                + escapeHtml(body) + " Closing...</p>\r\n\t</body>\r\n</html>";
    }

    private static String escapeHtml(String text) {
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

    /** One pending login: what loadOptions fills in, the client credentials, PKCE values and the outcome. */
    static class Login extends OAuthParams {
        String redirectUri;
        String clientId;
        String clientSecret;
        String codeVerifier;
        String codeChallenge;
        String authCode;
        String accessToken;
        String refreshToken;
        String error;
        volatile boolean pending = true;
        RedirectListener listener;

        @Override
        public String toString() {
            return "Login[authUri=" + authUri + ", tokenUri=" + tokenUri + ", redirectUri=" + redirectUri
                    + ", pending=" + pending + (error == null ? "" : ", error=" + error) + "]";
        }
    }

    /** Listens on the loopback address for the browser's callback and answers it with doOAuth2Token. */
    static class RedirectListener implements AutoCloseable {
        private final OAuthHandler handler;
        private final int port;
        private HttpServer server;

        RedirectListener(OAuthHandler handler, int port) {
            this.handler = handler;
            this.port = port;
        }

        synchronized void start() throws IOException {
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                server.createContext("/", this::answer);
                server.start();
            }
        }

        private void answer(HttpExchange exchange) throws IOException {
            ResponseAPI response = handler.doOAuth2Token(exchange.getRequestURI().toString());
            byte[] body = new byte[0];
            int status = 404;
            if (response != null) {
                status = response.getStatus();
                if (response.getEntity() instanceof byte[]) {
                    body = (byte[]) response.getEntity();
                }
                if (response.getMIME() != null) {
                    exchange.getResponseHeaders().set("Content-Type", response.getMIME());
                }
                for (Map.Entry<String, String> h : response.getHeaders().entrySet()) {
                    exchange.getResponseHeaders().set(h.getKey(), h.getValue());
                }
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }

        @Override
        public synchronized void close() {
            if (server != null) {
                server.stop(0);
                server = null;
            }
        }
    }
}
