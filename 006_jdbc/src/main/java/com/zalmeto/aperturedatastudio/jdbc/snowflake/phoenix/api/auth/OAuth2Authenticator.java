/*
 * Obtains, renews and attaches OAuth 2.0 access tokens for a REST session. authenticate tries
 * token sources in a fixed order, each only while no token is held: a supplied AccessToken option,
 * an authorization code, the password grant, a refresh token, a signed JWT assertion, client
 * credentials, then a browser login with a local redirect listener. Every token request is sent
 * through the session's doREST as a LOGIN command, and populate parses the reply. The accessToken,
 * refreshToken, scope and connected fields are shared by setHttpHeaders, reauthenticate and close,
 * which attach, renew and clear the token.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeMetadataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.BodyFormat;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ExecutionState;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.IdGenerator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ResultResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DatabaseMetadata;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.Base64Codec;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.UuidCodec;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.OptionType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.HashUtil;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.PathResolver;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

/**
 * Instances are stateful: one object holds the tokens, the lazily built state and client instance
 * values, and the connected flag for its session, so the same instance must serve authenticate,
 * setHttpHeaders, reauthenticate and close.
 */
public class OAuth2Authenticator implements AuthorizationCodeAuthenticator {
   private final String name;
   private final String prefix;
   private final String headerName;
   private final String authUri;
   private final String tokenUri;
   private final String redirectUri;
   private final String logoffUri;
   /**
    * Additional request parameters appended to authorization, token and client-credential
    * requests; each entry's value is resolved by extra and its isQuoted flag decides which request
    * kinds receive it.
    */
   private final OptionEntry[] extras;
   private final boolean passwordGrant;
   private final boolean passwordRequired;
   private final String defaultScope;
   private final String accessTokenField;
   private final String refreshTokenField;
   private final String[] optionNames;
   /**
    * Parsed body of the most recent token response, replaced by every populate call whether or not
    * that response held a token.
    */
   private JsonNode jsonResponse;
   /**
    * Cached result of the "*ip" extra value, computed once and reused for every later request from
    * this instance.
    */
   private String clientInstanceId;
   /**
    * Cached result of the "*state" extra value; once set, buildAuthorizationCodeURI sends it
    * instead of the OAuthState option.
    */
   private String state;
   /**
    * False until a token has been obtained or supplied; setHttpHeaders and reauthenticate call
    * authenticate while it is false, and close resets it.
    */
   private boolean connected;
   /**
    * Trace output is opened only during the browser flow and only when the trace-file environment
    * variable is set; while traceWriter is null, tracePrint does nothing.
    */
   String traceName;
   PrintWriter traceWriter;
   /**
    * Tokens are held as char arrays and converted to String only when a header or form parameter
    * is built.
    */
   protected char[] accessToken;
   protected char[] refreshToken;
   protected String scope;
   /**
    * These strings match the JWT header names, claim names and key store types that
    * generateAccessTokenForJWTAuth writes as literals.
    */
   static final String ALG = "alg";
   static final String TYP = "typ";
   static final String EXP = "exp";
   static final String IAT = "iat";
   static final String JWT_BEARER_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";
   static final String ISS = "iss";
   static final String SCOPE = "scope";
   static final String AUD = "aud";
   static final String SUB = "sub";
   static final String PKCS12 = "PKCS12";
   static final String JKS = "JKS";

   /**
    * Each trace line is prefixed with the thread id and the current time in milliseconds, so that
    * output from the listener thread can be told apart from output from the calling thread.
    */
   void tracePrint(String message) {
      if (this.traceWriter != null) {
         this.traceWriter.println(Thread.currentThread().getId() + " " + System.currentTimeMillis() + " " + message);
      }

   }

   /**
    * A null argument for any of the URI parameters makes the matching endpoint fall back to
    * connection options and metadata, as getEndpoint does; a null header name, prefix or token
    * field name falls back to a default. Scopes are joined with single spaces, so {"read",
    * "write"} becomes "read write".
    */
   public OAuth2Authenticator(String name, String prefix, String headerName, boolean passwordGrant, boolean passwordRequired, String authUri, String tokenUri, String redirectUri, String logoffUri, String accessTokenField, String refreshTokenField, String[] scopes, OptionEntry[] extras, String[] optionNames) {
      this.connected = false;
      this.name = name;
      this.prefix = prefix;
      this.headerName = headerName;
      this.authUri = authUri;
      this.tokenUri = tokenUri;
      this.redirectUri = redirectUri;
      this.logoffUri = logoffUri;
      this.extras = extras;
      this.defaultScope = scopes == null ? null : StringUtils.join(scopes, ' ');
      this.passwordGrant = passwordGrant;
      this.passwordRequired = passwordRequired;
      this.accessTokenField = accessTokenField;
      this.refreshTokenField = refreshTokenField;
      this.optionNames = optionNames;
   }

   @Override
   public String getToken(String tokenName) {
      // Each call builds a new String from the held char array; names other than the three cases,
      // and tokens not yet obtained, give null.
      switch(tokenName) {
      case "AccessToken":
         return this.accessToken == null ? null : new String(this.accessToken);
      case "RefreshToken":
         return this.refreshToken == null ? null : new String(this.refreshToken);
      case "Scope":
         return this.scope;
      default:
         return null;
      }
   }

   @Override
   public String getName() {
      return this.name;
   }

   public JsonNode getJsonResponse() {
      return this.jsonResponse;
   }

   @Override
   public AuthType getType() {
      return AuthType.OAuth2;
   }

   @Override
   public String[] getOptionNames() {
      return this.optionNames;
   }

   @Override
   public boolean requiresUsername() {
      return false;
   }

   @Override
   public boolean requiresPassword() {
      return this.passwordRequired;
   }

   @Override
   public void authenticate(AuthContext context) {
      // A non-empty AccessToken option is taken as is, with no request sent; all other sources are
      // skipped in that case.
      ConnectionOptions options = context.getOptions();
      char[] chars = options.getChars("AccessToken");
      if (!StringUtils.isEmptyChars(chars)) {
         this.accessToken = chars;
         this.connected = true;
      } else {
         chars = options.getChars("RefreshToken");
         if (!StringUtils.isEmptyChars(chars)) {
            this.refreshToken = chars;
         }

         String optionScope = options.getString("Scope");
         if (!StringUtils.isEmpty(optionScope)) {
            this.scope = optionScope;
         }

         chars = options.getChars("OAuthCode");
         String code;
         if (StringUtils.isEmptyChars(chars)) {
            code = null;
         } else {
            code = new String(chars);
         }

         // Holds the failure of the most recent grant that got a reply without a token. Later
         // grants may still succeed, and the error is thrown only if none does.
         PhoenixException error = null;
         String user = options.getString("User");
         AuthDetails details;
         // The authorization code grant runs only when the OAuthCode option is set; the
         // RedirectURI option is passed as given, and no code verifier is sent from this path.
         if (this.accessToken == null && code != null) {
            details = this.getAccessTokenFromCode(context, code, options.getString("RedirectURI"), null);
            if (details.accessToken == null) {
               error = PhoenixErrorFactory.createErrorWithArgs(9971, new Object[]{this.getResponseDetails(details.keyContext)});
            } else {
               this.accessToken = details.accessToken;
               if (details.refreshToken != null) {
                  this.refreshToken = details.refreshToken;
               }

               if (details.scope != null) {
                  this.scope = details.scope;
               }
            }
         }

         // The password grant needs both the passwordGrant constructor flag and a non-empty User
         // option.
         if (this.accessToken == null && this.passwordGrant && !StringUtils.isEmpty(user)) {
            details = this.getAccessTokenFromUsernameAndPassword(context);
            if (details.accessToken == null) {
               error = PhoenixErrorFactory.createErrorWithArgs(9971, new Object[]{this.getResponseDetails(details.keyContext)});
            } else {
               this.accessToken = details.accessToken;
               if (details.refreshToken != null) {
                  this.refreshToken = details.refreshToken;
               }

               if (details.scope != null) {
                  this.scope = details.scope;
               }
            }
         }

         // This branch also covers a refresh token that came from the RefreshToken option when
         // neither earlier grant produced an access token.
         if (this.accessToken == null && this.refreshToken != null) {
            details = this.getAccessTokenFromRefreshToken(context, this.refreshToken);
            if (details.accessToken == null) {
               error = PhoenixErrorFactory.createErrorWithArgs(9971, new Object[]{this.getResponseDetails(details.keyContext)});
            } else {
               this.accessToken = details.accessToken;
               if (details.refreshToken != null) {
                  this.refreshToken = details.refreshToken;
               }

               if (details.scope != null) {
                  this.scope = details.scope;
               }
            }
         }

         // The JWT bearer path sets accessToken and connected itself, and it throws instead of
         // recording an error when the token endpoint returns no token.
         if (this.accessToken == null && this.isJWTGrantFlowApplicable(options)) {
            this.generateAccessTokenForJWTAuth(context);
         }

         // Client credentials are tried only when a token endpoint is known and no authorization
         // endpoint is, because an authorization endpoint means a user login is expected instead.
         if (this.accessToken == null && this.getTokenEndpoint(context) != null && this.getAuthorizationCodeEndpoint(context) == null) {
            try {
               AuthDetails clientDetails = this.getAccessTokenFromClientIdAndSecret(context);
               if (clientDetails != null) {
                  if (clientDetails.accessToken != null) {
                     this.accessToken = clientDetails.accessToken;
                  }

                  if (clientDetails.scope != null) {
                     this.scope = clientDetails.scope;
                  }
               }
            } catch (URISyntaxException e) {
               throw PhoenixErrorFactory.createUriSyntaxError(e);
            }
         }

         boolean loginPrompt = options.getBoolean("EnableLoginPrompt");
         // An authenticationMethod of 56 selects the browser flow with a code challenge, even when
         // EnableLoginPrompt is false.
         boolean pkceMethod = options.getInteger("authenticationMethod") == 56;
         if (this.accessToken == null && (loginPrompt || pkceMethod)) {
            GraphicsEnvironment.getLocalGraphicsEnvironment();
            // A browser cannot be launched without a display, so headless environments fail before
            // any listener is started.
            if (GraphicsEnvironment.isHeadless()) {
               throw PhoenixErrorFactory.createErrorForCode(9613);
            }

            Map engineMode = options.getMap("SQLEngineMode");
            // The browser flow is allowed only when the SQLEngineMode map is absent or names
            // "Direct".
            if (engineMode != null && !((String)engineMode.get("SQLEngineMode")).equals("Direct")) {
               throw PhoenixErrorFactory.createErrorForCode(9614);
            }

            this.initiateOAuthAuthorizationGrantFlow(context, options);
         }

         // When every source fails, the last recorded grant error is thrown; if no grant was
         // attempted, the error names the AccessToken property as unspecified.
         if (this.accessToken == null) {
            if (error != null) {
               throw error;
            }

            throw PhoenixErrorFactory.createUnspecifiedPropertyError("AccessToken");
         }

         this.connected = true;
      }

   }

   /**
    * Runs the interactive login: it builds the authorization URI, starts a redirect listener on a
    * single worker thread, opens the system browser and waits for the listener to finish.
    * Exceptions from these steps are printed, not thrown, so a failed or timed-out login leaves
    * accessToken null and authenticate then reports it.
    */
   private void initiateOAuthAuthorizationGrantFlow(AuthContext context, ConnectionOptions options) {
      ExecutorService executor = null;
      OAuthRedirectListener listener = null;

      try {
         this.traceName = System.getenv("DDTEK.portalTraceFile");
         if (this.traceName != null) {
            // The suffix 'J' is appended to the configured trace file name before it is resolved,
            // and the file is opened in append mode.
            this.traceName = this.traceName + 'J';
            File traceFile = PathResolver.resolveFile(this.traceName, null);
            this.traceWriter = new PrintWriter(new FileOutputStream(traceFile, true));
         }

         String codeVerifier = null;
         String codeChallenge = null;
         boolean usePkce = options.getInteger("authenticationMethod") == 56;
         if (usePkce) {
            codeVerifier = this.generateCodeVerifier();
            codeChallenge = this.generateCodeChallenge(codeVerifier);
         }

         this.tracePrint(" ------------ Dynamic OAuth Flow Handling ------------------");
         // All five options are checked before a socket is bound or a browser opened, so a missing
         // one throws without leaving a listener running.
         String redirect = getMandatoryOption(context, "RedirectURI", null);
         getMandatoryOption(context, "ClientID", null);
         getMandatoryOption(context, "ClientSecret", null);
         getMandatoryOption(context, "AuthURI", null);
         getMandatoryOption(context, "TokenURI", null);
         URI authorizationUri = this.buildAuthorizationCodeURI(context, redirect, codeChallenge);
         this.tracePrint("Initiating OAuth Flow with auth URI " + authorizationUri);
         executor = Executors.newSingleThreadExecutor();
         listener = new OAuthRedirectListener(this, context, redirect, codeVerifier);
         // The server socket is bound before the listener is submitted and before the browser
         // opens, so the provider's redirect cannot arrive before anything is listening.
         listener.bindServerSocket();
         Future<?> future = executor.submit(listener);
         this.tracePrint("Redirect URI Listener Started. Launching system browser...");
         Desktop.getDesktop().browse(authorizationUri);
         String timeout = System.getenv("DDTEK.OAuthListenerTimeout");
         if (timeout == null) {
            // With no timeout variable set, the wait is 120 seconds; a configured value is parsed
            // as whole seconds.
            timeout = "120";
            this.tracePrint("OAuth Listener Timeout, using default 2mins");
         } else {
            this.tracePrint("OAuth Listener Timeout Configured: " + timeout);
         }

         future.get((long)Integer.parseInt(timeout), TimeUnit.SECONDS);
      } catch (IOException | URISyntaxException | InterruptedException | ExecutionException | TimeoutException e) {
         e.printStackTrace(this.traceWriter != null ? this.traceWriter : new PrintWriter(System.out, true));
      } finally {
         try {
            this.tracePrint("Executing all clean up tasks...");
            if (executor != null) {
               // shutdownNow interrupts the listener thread if it is still waiting, and
               // stopListening then releases its socket; both run whether the flow succeeded,
               // failed or timed out.
               executor.shutdownNow();
            }

            if (listener != null) {
               listener.stopListening();
            }

            this.tracePrint(" ------------ Dynamic OAuth Flow End ------------------");
            if (this.traceWriter != null) {
               this.traceWriter.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }

      }

   }

   /**
    * Formats a failed token reply for error messages as the response's own text, a colon, then its
    * parsed body.
    */
   String getResponseDetails(ResultResponse response) {
      return response.toString() + ": " + response.getParsedBody().toString();
   }

   @Override
   public void reauthenticate(AuthContext context) {
      // Before the first successful login this is a full authenticate; afterwards it renews by
      // refresh token if one is held, otherwise by client credentials when only a token endpoint
      // is configured.
      if (!this.connected) {
         this.authenticate(context);
      } else {
         AuthDetails details = null;
         if (this.refreshToken != null) {
            details = this.getAccessTokenFromRefreshToken(context, this.refreshToken);
         } else if (this.getTokenEndpoint(context) != null) {
            // With both a token endpoint and an authorization endpoint but no refresh token,
            // details stays null, so the call ends in the renewal error.
            if (this.getAuthorizationCodeEndpoint(context) == null) {
               try {
                  details = this.getAccessTokenFromClientIdAndSecret(context);
               } catch (URISyntaxException e) {
                  throw PhoenixErrorFactory.createUriSyntaxError(e);
               }
            }
         } else if (this.accessToken != null) {
            // Without a token endpoint there is no way to renew, so a held token is kept
            // unchanged.
            return;
         }

         // The old token is cleared before the result is checked, so a failed renewal leaves no
         // access token.
         this.accessToken = null;
         if (details == null || details.accessToken == null) {
            throw PhoenixErrorFactory.createErrorWithArgs(9933, new Object[]{details == null || details.keyContext == null ? null : this.getResponseDetails(details.keyContext)});
         }

         this.accessToken = details.accessToken;
         if (details.refreshToken != null) {
            this.refreshToken = details.refreshToken;
         }
      }

   }

   @Override
   public boolean authenticationPending() {
      return !this.connected;
   }

   @Override
   public URI buildAuthorizationCodeURI(AuthContext context, String redirect, String codeChallenge) {
      String clientId = getMandatoryOption(context, "ClientID", null);
      // The state value comes from a cached "*state" extra, then from the OAuthState option,
      // defaulting to "*". The value "*" asks for a random UUID, encoded as unpadded Base64.
      String requestState = StringUtils.isEmpty(this.state) ? getMandatoryOption(context, "OAuthState", "*") : this.state;
      if ("*".equals(requestState)) {
         requestState = Base64.getMimeEncoder().withoutPadding().encodeToString(UuidCodec.toBytes(UUID.randomUUID()));
      }

      if (redirect == null) {
         redirect = this.getRedirectEndpoint(context);
      }

      try {
         // URIBuilder.setParameter replaces any earlier value of the same name, so an extra entry
         // named like a fixed parameter, such as state, overrides it here.
         URIBuilder builder = new URIBuilder(this.getAuthorizationCodeEndpoint(context).target);
         builder.setParameter("client_id", clientId);
         builder.setParameter("redirect_uri", redirect);
         builder.setParameter("response_type", "code");
         builder.setParameter("access_type", "offline");
         builder.setParameter("approval_prompt", "force");
         builder.setParameter("state", requestState);
         this.addExtras(builder, context, true);
         String requestScope = this.getScope(context);
         if (requestScope != null) {
            builder.setParameter("scope", requestScope);
         }

         // A non-null challenge comes only from the browser flow; it is sent with method S256,
         // which matches the SHA-256 digest in generateCodeChallenge.
         if (codeChallenge != null) {
            builder.setParameter("code_challenge_method", "S256");
            builder.setParameter("code_challenge", codeChallenge);
         }

         return builder.build();
      } catch (URISyntaxException e) {
         throw PhoenixErrorFactory.createUriSyntaxError(e);
      }
   }

   /**
    * Reads a property from the session's native metadata; it gives null when there is no metadata
    * map or no adapter, so callers treat that as an unset option.
    */
   private static Object getConnectionProperty(AuthContext context, String propertyName) {
      DatabaseMetadata metaMap = context.getMetaMap();
      NativeMetadataAdapter adapter = metaMap == null ? null : (NativeMetadataAdapter)metaMap.getNativeMetadata();
      return adapter == null ? null : adapter.getConnectionProperty(propertyName);
   }

   /**
    * Builds the authorization-code token request. The client secret is mandatory here, and a null
    * redirect falls back to the out-of-band redirect string.
    */
   public HttpPost buildFetchTokenFromCodeRequest(AuthContext context, String code, String redirect, String codeVerifier) {
      String clientId = getMandatoryOption(context, "ClientID", null);
      String clientSecret = getMandatoryOption(context, "ClientSecret", null);
      if (redirect == null) {
         redirect = "urn:ietf:wg:oauth:2.0:oob";
      }

      HttpPost post = new HttpPost(this.getTokenEndpoint(context).target);
      List<NameValuePair> params = new ArrayList<>();
      String credentialsMode = context.getOptions().getString("ClientCredentialsMode");
      // Any mode other than Basic, including URL, is forced to Post, so the credentials go either
      // in a Basic header or in the form body, never in the query.
      if (!credentialsMode.equalsIgnoreCase("Basic")) {
         credentialsMode = "Post";
      }

      // The writer's addQueryParam does nothing, because this request carries no query parameters;
      // header and form calls go straight to the post and the params list.
      ClientAuthMode.parse(credentialsMode).applyCredentials(new RequestWriter() {
         @Override
         public void setHeader(String headerName, String value) {
            post.setHeader(headerName, value);
         }

         @Override
         public void addFormParam(String paramName, String value) {
            params.add(new BasicNameValuePair(paramName, value));
         }

         @Override
         public void addQueryParam(String paramName, String value) {
         }
      }, clientId, clientSecret, params);
      params.add(new BasicNameValuePair("code", code));
      params.add(new BasicNameValuePair("redirect_uri", redirect));
      params.add(new BasicNameValuePair("grant_type", "authorization_code"));
      if (codeVerifier != null) {
         params.add(new BasicNameValuePair("code_verifier", codeVerifier));
      }

      // Extras for forms are added after the grant parameters; entries whose isQuoted is true are
      // left out because they belong to query builders.
      this.addExtras(params, context, false);
      post.setEntity(new UrlEncodedFormEntity(params, StringUtils.CHARSET));
      return post;
   }

   /**
    * Returns details even when the reply holds no access token; callers check details.accessToken
    * and use keyContext to report the failure.
    */
   public AuthDetails getAccessTokenFromCode(AuthContext context, String code, String redirect, String codeVerifier) {
      HttpPost post = this.buildFetchTokenFromCodeRequest(context, code, redirect, codeVerifier);
      AuthDetails details = new AuthDetails();
      details.keyContext = ((AbstractPhoenixSession)context).doREST(post, CommandType.LOGIN, null, BodyFormat.JSON, "OAuth2:login:code");
      this.populate(details);
      return details;
   }

   public HttpPost buildRenewAccessTokenRequest(AuthContext context, char[] token) {
      String clientId = getMandatoryOption(context, "ClientID", null);
      // The client secret defaults to the empty string, so refresh works for clients that have
      // only an ID; in Post mode this still sends an empty client_secret form field.
      String clientSecret = getMandatoryOption(context, "ClientSecret", "");
      AuthSpec tokenEndpoint = this.getTokenEndpoint(context);
      if (tokenEndpoint == null) {
         throw PhoenixErrorFactory.createUnspecifiedPropertyError("TokenURI");
      } else {
         HttpPost post = new HttpPost(tokenEndpoint.target);
         List<NameValuePair> params = new ArrayList<>();
         params.add(new BasicNameValuePair("grant_type", "refresh_token"));
         // The refresh token is sent under the configurable field name, "refresh_token" by
         // default.
         params.add(new BasicNameValuePair(this.getRefreshTokenField(), new String(token)));
         String redirect = this.getRedirectEndpoint(context);
         if (redirect != null) {
            params.add(new BasicNameValuePair("redirect_uri", redirect));
         }

         this.addExtras(params, context, false);
         String credentialsMode = context.getOptions().getString("ClientCredentialsMode");
         if (!credentialsMode.equalsIgnoreCase("Basic")) {
            credentialsMode = "Post";
         }

         ClientAuthMode.parse(credentialsMode).applyCredentials(new RequestWriter() {
            @Override
            public void setHeader(String headerName, String value) {
               post.setHeader(headerName, value);
            }

            @Override
            public void addFormParam(String paramName, String value) {
               params.add(new BasicNameValuePair(paramName, value));
            }

            @Override
            public void addQueryParam(String paramName, String value) {
            }
         }, clientId, clientSecret, params);
         post.setEntity(new UrlEncodedFormEntity(params, StringUtils.CHARSET));
         return post;
      }
   }

   protected AuthDetails getAccessTokenFromRefreshToken(AuthContext context, char[] token) {
      AuthDetails details = new AuthDetails();
      HttpPost post = this.buildRenewAccessTokenRequest(context, token);
      details.keyContext = ((AbstractPhoenixSession)context).doREST(post, CommandType.LOGIN, null, BodyFormat.JSON, "OAuth2:login:refreshtoken");
      this.populate(details);
      return details;
   }

   /**
    * Builds the resource-owner password request. Client ID and secret are added only when a
    * ClientID is set, and a missing secret is then sent as an empty string.
    */
   public HttpPost buildFetchTokenFromUsernameAndPasswordRequest(AuthContext context) {
      String user = getMandatoryOption(context, "User", null);
      String password = getMandatoryOption(context, "Password", "");
      char[] clientId = context.getOptions().getChars("ClientID");
      char[] clientSecret = context.getOptions().getChars("ClientSecret");
      HttpPost post = new HttpPost(this.getTokenEndpoint(context).target);
      List<NameValuePair> params = new ArrayList<>();
      params.add(new BasicNameValuePair("grant_type", "password"));
      params.add(new BasicNameValuePair("username", user));
      params.add(new BasicNameValuePair("password", password));
      if (clientId != null && clientId.length > 0) {
         params.add(new BasicNameValuePair("client_id", new String(clientId)));
         params.add(new BasicNameValuePair("client_secret", clientSecret == null ? "" : new String(clientSecret)));
      }

      String requestScope = this.getScope(context);
      if (requestScope != null) {
         params.add(new BasicNameValuePair("scope", requestScope));
      }

      this.addExtras(params, context, false);
      post.setEntity(new UrlEncodedFormEntity(params, StringUtils.CHARSET));
      return post;
   }

   protected AuthDetails getAccessTokenFromUsernameAndPassword(AuthContext context) {
      AuthDetails details = new AuthDetails();
      HttpPost post = this.buildFetchTokenFromUsernameAndPasswordRequest(context);
      details.keyContext = ((AbstractPhoenixSession)context).doREST(post, CommandType.LOGIN, null, BodyFormat.JSON, "OAuth2:login:password");
      this.populate(details);
      return details;
   }

   /**
    * Puts every client-credentials parameter, including client_id and client_secret, into the
    * token URI's query string for the URL credentials mode.
    */
   private URIBuilder buildQueryParameterAccessTokenFromClientIdAndSecret(AuthContext context, AuthSpec tokenEndpoint) {
      String clientId = getMandatoryOption(context, "ClientID", null);
      String clientSecret = getMandatoryOption(context, "ClientSecret", "");

      try {
         URIBuilder builder = new URIBuilder(tokenEndpoint.target);
         builder.setParameter("grant_type", "client_credentials");
         builder.setParameter("client_id", clientId);
         builder.setParameter("client_secret", clientSecret);
         this.addExtras(builder, context, true);
         String requestScope = this.getScope(context);
         if (requestScope != null) {
            builder.setParameter("scope", requestScope);
         }

         String redirect = this.getRedirectEndpoint(context);
         if (redirect != null) {
            builder.setParameter("redirect_uri", redirect);
         }

         return builder;
      } catch (URISyntaxException e) {
         throw PhoenixErrorFactory.createUriSyntaxError(e);
      }
   }

   /**
    * Form body for the client-credentials POST; client_id and client_secret go in the body only in
    * POST mode, since the other modes send them in a Basic Authorization header.
    */
   private List<NameValuePair> buildHttpHeaderPostBodyForClientIdAndSecret(AuthContext context) {
      List<NameValuePair> params = new ArrayList<>();
      params.add(new BasicNameValuePair("grant_type", "client_credentials"));
      String requestScope = this.getScope(context);
      if (requestScope != null) {
         params.add(new BasicNameValuePair("scope", requestScope));
      }

      String redirect = this.getRedirectEndpoint(context);
      if (redirect != null) {
         params.add(new BasicNameValuePair("redirect_uri", redirect));
      }

      if (context.getOptions().getString("ClientCredentialsMode").equalsIgnoreCase("POST")) {
         params.add(new BasicNameValuePair("client_id", getMandatoryOption(context, "ClientID", null)));
         params.add(new BasicNameValuePair("client_secret", getMandatoryOption(context, "ClientSecret", "")));
      }

      this.addExtras(params, context, false);
      return params;
   }

   /**
    * Tries a GET and then a POST, depending on the ClientCredentialsMode option. In URL mode it
    * sends a GET with credentials in the query, then a POST to the bare URI with a Basic header.
    * In POST mode it skips the GET and puts the credentials in the form. Any other mode sends both
    * requests with a Basic header.
    */
   private AuthDetails getAccessTokenFromClientIdAndSecret(AuthContext context) throws URISyntaxException {
      AuthDetails details = new AuthDetails();
      boolean basicHeader = false;
      URIBuilder builder = null;
      AuthSpec tokenEndpoint = this.getTokenEndpoint(context);
      // The Basic header value is built up front from ClientID and ClientSecret (an empty secret
      // is allowed), even in modes that never send it.
      String authorization = StringUtils.toBasicAuthHeader(getMandatoryOption(context, "ClientID", null) + ':' + getMandatoryOption(context, "ClientSecret", ""));
      String credentialsMode = context.getOptions().getString("ClientCredentialsMode");
      if (credentialsMode.equalsIgnoreCase("URL")) {
         builder = this.buildQueryParameterAccessTokenFromClientIdAndSecret(context, tokenEndpoint);
      } else {
         builder = new URIBuilder(tokenEndpoint.target);
         if (!credentialsMode.equalsIgnoreCase("POST")) {
            basicHeader = true;
         }
      }

      // Try a GET request first unless the endpoint or the credentials mode requires POST
      if (tokenEndpoint.scheme != ExecutionState.POST && !credentialsMode.equalsIgnoreCase("POST")) {
         HttpGet get = new HttpGet(builder.build());
         if (basicHeader) {
            get.setHeader("Authorization", authorization);
         }

         try {
            details.keyContext = ((AbstractPhoenixSession)context).doREST(get, CommandType.LOGIN, null, BodyFormat.JSON, "OAuth2:login:clientid");
            this.populate(details);
            // A GET that throws, or that returns no token, falls through to the POST attempt
            // instead of failing.
            if (!StringUtils.isEmptyChars(details.accessToken)) {
               return details;
            }
         } catch (Exception e) {
         }
      }

      if (credentialsMode.equalsIgnoreCase("URL")) {
         // The builder is rebuilt without the query string so the POST does not repeat the
         // credentials held in the URL.
         builder = new URIBuilder(tokenEndpoint.target);
      }

      HttpPost post = new HttpPost(builder.build());
      if (!credentialsMode.equalsIgnoreCase("POST")) {
         post.setHeader("Authorization", authorization);
      }

      List<NameValuePair> params = this.buildHttpHeaderPostBodyForClientIdAndSecret(context);
      post.setEntity(new UrlEncodedFormEntity(params, StringUtils.CHARSET));
      details.keyContext = ((AbstractPhoenixSession)context).doREST(post, CommandType.LOGIN, null, BodyFormat.JSON, "OAuth2:login:clientid");
      this.populate(details);
      return details;
   }

   @Override
   public void close(AuthContext context) {
      // Logoff is best effort: its failure is ignored, and the tokens and connected flag are
      // always cleared so that the next non-login request authenticates again.
      AuthSpec logoffEndpoint = this.getLogoffEndpoint(context);
      if (logoffEndpoint != null) {
         HttpPost post = new HttpPost(logoffEndpoint.target);

         try {
            ((AbstractPhoenixSession)context).doREST(post, CommandType.GOODBYE, null, "OAuth2:logout");
         } catch (Exception e) {
         }
      }

      this.accessToken = null;
      this.refreshToken = null;
      this.connected = false;
   }

   @Override
   public void setHttpHeaders(AuthContext context, HttpRequestBase request, CommandType commandType) {
      // Headers are set only for http and https requests. For example, with the defaults and a
      // token "abc", the request gets "Authorization: Bearer abc".
      if (request.getURI().getScheme().startsWith("http")) {
         String authHeader = context.getOptions().getString("AuthHeader");
         char[] securityToken;
         // An AuthHeader option together with a non-empty SecurityToken adds a second header, and
         // this happens even for LOGIN commands.
         if (!StringUtils.isEmpty(authHeader)) {
            securityToken = context.getOptions().getChars("SecurityToken");
            if (!StringUtils.isEmptyChars(securityToken)) {
               request.setHeader(authHeader, new String(securityToken));
            }
         }

         // LOGIN commands, which are how every token request here is sent, get no bearer header
         // and never trigger authentication.
         if (commandType != CommandType.LOGIN) {
            if (!this.connected) {
               this.authenticate(context);
            }

            if (this.accessToken != null) {
               if (this.getPrefix() == null) {
                  request.setHeader(this.getHeaderName(), new String(this.accessToken));
               } else {
                  request.setHeader(this.getHeaderName(), this.getPrefix() + new String(this.accessToken));
               }
            }

         }
      }
   }

   @Override
   public void examineHttpResponse(HttpResponse response, CommandType commandType) {
   }

   public String getAccessTokenField() {
      return this.accessTokenField == null ? "access_token" : this.accessTokenField;
   }

   public String getRefreshTokenField() {
      return this.refreshTokenField == null ? "refresh_token" : this.refreshTokenField;
   }

   /**
    * Scope precedence: constructor scopes, then the scope stored from an option or token reply,
    * then the Scope option, then the metadata Scope array joined with spaces; null when all are
    * empty.
    */
   public String getScope(AuthContext context) {
      if (!StringUtils.isEmpty(this.defaultScope)) {
         return this.defaultScope;
      } else if (!StringUtils.isEmpty(this.scope)) {
         return this.scope;
      } else {
         String optionScope = context.getOptions().getString("Scope");
         if (!StringUtils.isEmpty(optionScope)) {
            return optionScope;
         } else {
            String[] scopes = (String[])getConnectionProperty(context, "Scope");
            return !StringUtils.isEmptyArray(scopes) ? StringUtils.join(scopes, ' ') : null;
         }
      }
   }

   public String getRedirectEndpoint(AuthContext context) {
      AuthSpec endpoint = getEndpoint(context, this.redirectUri, "RedirectURI");
      return endpoint == null ? null : endpoint.target;
   }

   public AuthSpec getAuthorizationCodeEndpoint(AuthContext context) {
      return getEndpoint(context, this.authUri, "AuthURI");
   }

   public AuthSpec getTokenEndpoint(AuthContext context) {
      return getEndpoint(context, this.tokenUri, "TokenURI");
   }

   public AuthSpec getLogoffEndpoint(AuthContext context) {
      return getEndpoint(context, this.logoffUri, "LogoffURI");
   }

   /**
    * A URI given to the constructor wins; otherwise the named option is used, then the metadata
    * property. An empty result gives null, which callers read as "endpoint not configured".
    */
   static AuthSpec getEndpoint(AuthContext context, String uri, String optionName) {
      ConnectionOptions options = context.getOptions();
      if (uri == null) {
         uri = options.getString(optionName);
         if (StringUtils.isEmpty(uri)) {
            uri = (String)getConnectionProperty(context, optionName);
         }
      }

      return StringUtils.isEmpty(uri) ? null : AuthUtils.resolveServiceUrl(options, uri);
   }

   public String getPrefix() {
      return this.prefix == null ? "Bearer " : this.prefix;
   }

   public String getHeaderName() {
      return this.headerName == null ? "Authorization" : this.headerName;
   }

   /**
    * SECRET options are read as chars and other options as strings. An empty value takes the
    * default, so a default of "" permits an empty value, while a null default makes a missing
    * value throw an unspecified-property error.
    */
   protected static String getMandatoryOption(AuthContext context, String optionName, String defaultValue) {
      String value;
      if (context.getOptions().getTemplate().findByName(optionName).getType() == OptionType.SECRET) {
         char[] secret = context.getOptions().getChars(optionName);
         value = secret != null && secret.length != 0 ? new String(secret) : null;
      } else {
         value = context.getOptions().getString(optionName);
      }

      if (value != null && !value.isEmpty()) {
         return value;
      } else if (defaultValue != null) {
         return defaultValue;
      } else {
         throw PhoenixErrorFactory.createUnspecifiedPropertyError(optionName);
      }
   }

   /**
    * An entry goes to a request when its isQuoted is null, which means every request, or equals
    * forQuery. URI builders pass true and form lists pass false.
    */
   private void addExtras(URIBuilder builder, AuthContext context, boolean forQuery) {
      if (this.extras != null) {
         OptionEntry[] entries = this.extras;
         int count = entries.length;

         for(int index = 0; index < count; ++index) {
            OptionEntry entry = entries[index];
            if (entry.isQuoted() == null || entry.isQuoted() == forQuery) {
               builder.setParameter(entry.name(), this.extra(context, entry.value()));
            }
         }
      }

   }

   protected void addExtras(List<NameValuePair> params, AuthContext context, boolean forQuery) {
      if (this.extras != null) {
         OptionEntry[] entries = this.extras;
         int count = entries.length;

         for(int index = 0; index < count; ++index) {
            OptionEntry entry = entries[index];
            if (entry.isQuoted() == null || entry.isQuoted() == forQuery) {
               params.add(new BasicNameValuePair(entry.name(), this.extra(context, entry.value())));
            }
         }
      }

   }

   /**
    * Resolves an extra's value. A value wrapped in single quotes is a literal with the quotes
    * stripped, so "'abc'" becomes "abc"; "*ip" and "*state" are generated once and cached; any
    * other value names a connection property to copy, and null becomes "".
    */
   private String extra(AuthContext context, String value) {
      if (value == null) {
         return "";
      } else {
         int length = value.length();
         if (length >= 2 && value.charAt(0) == '\'' && value.charAt(length - 1) == '\'') {
            return value.substring(1, length - 1);
         } else if ("*ip".equals(value)) {
            if (this.clientInstanceId == null) {
               this.clientInstanceId = StringUtils.getHostAddress(false);
               if (this.clientInstanceId == null) {
                  // Without a host address, 32 hex characters from a random UUID with its hyphens
                  // removed are used, still under the "d2c-" prefix.
                  this.clientInstanceId = UUID.randomUUID().toString().replace("-", "");
               }

               this.clientInstanceId = "d2c-" + this.clientInstanceId;
            }

            return this.clientInstanceId;
         } else {
            Properties properties = context.getOptions().getProperties();
            if ("*state".equals(value)) {
               if (this.state == null) {
                  StringBuilder builder = new StringBuilder();
                  // The state hash mixes in the user and password only for password-grant
                  // authenticators, then client ID and secret, then a random UUID, so each
                  // instance gets a different value.
                  if (this.passwordGrant) {
                     builder.append(properties.getProperty("User", "")).append(properties.getProperty("Password", ""));
                  }

                  builder.append(properties.getProperty("ClientID", "")).append(properties.getProperty("ClientSecret", ""));
                  builder.append(UUID.randomUUID().toString());
                  this.state = HashUtil.INSTANCE.hash(builder.toString(), true);
               }

               return this.state;
            } else {
               return properties.getProperty(value);
            }
         }
      }
   }

   /**
    * Each field is set only when the reply contains it, so a refresh reply without a new refresh
    * token leaves details.refreshToken null and callers keep the old one.
    */
   protected void populate(AuthDetails details) {
      String value = StringUtils.getJsonText(details.keyContext.getParsedBody(), this.getAccessTokenField());
      if (value != null) {
         details.accessToken = value.toCharArray();
      }

      value = StringUtils.getJsonText(details.keyContext.getParsedBody(), this.getRefreshTokenField());
      if (value != null) {
         details.refreshToken = value.toCharArray();
      }

      value = StringUtils.getJsonText(details.keyContext.getParsedBody(), "scope");
      if (value != null) {
         details.scope = value;
      }

      this.jsonResponse = details.keyContext.getParsedBody();
   }

   public String getTokenURI() {
      return this.tokenUri;
   }

   public String generateCodeVerifier() {
      // 96 bytes encode to 128 base64url characters with no padding, because 96 is a multiple of 3.
      byte[] seed = IdGenerator.SECURE_RANDOM.generateSeed(96);
      return new String(Base64Codec.encode(seed, 0, null, 0, seed.length)).replace('+', '-').replace('/', '_');
   }

   /**
    * The verifier is hashed as US-ASCII with SHA-256, and any '=' padding is trimmed before the
    * URL-safe substitutions. A standard Base64 encoding of the 32-byte digest is 44 characters
    * ending in one '=', which leaves 43.
    */
   public String generateCodeChallenge(String codeVerifier) {
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         byte[] hash = digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
         return StringUtils.trimTrailing(new String(Base64Codec.encode(hash, 0, null, 0, hash.length)), '=')
               .replace('+', '-').replace('/', '_');
      } catch (NoSuchAlgorithmException e) {
         throw PhoenixErrorFactory.createErrorWithCause(null, e, 9937);
      }
   }

   public void setConnected(boolean connected) {
      this.connected = connected;
   }

   /**
    * JWT bearer authentication applies only when JWTCertStore, ClaimsIssuer and ClaimsSubject are
    * all non-empty.
    */
   protected boolean isJWTGrantFlowApplicable(ConnectionOptions options) {
      return !StringUtils.isEmpty(options.getString("JWTCertStore")) && !StringUtils.isEmpty(options.getString("ClaimsIssuer")) && !StringUtils.isEmpty(options.getString("ClaimsSubject"));
   }

   /**
    * Builds an RS256 assertion from a header and claims, signs it with a key from the certificate
    * store, and exchanges it at the token endpoint for an access token. On success it sets
    * accessToken and connected directly.
    */
   protected void generateAccessTokenForJWTAuth(AuthContext context) {
      AsyncLogger logBuilder = ((AbstractPhoenixSession)context).getLogBuilder();
      ConnectionOptions options = context.getOptions();
      String certStore = options.getString("JWTCertStore");
      String issuer = options.getString("ClaimsIssuer");
      String subject = options.getString("ClaimsSubject");
      String certPassword = "";
      String certAlias = "";
      String claimsScope = "";
      if (!StringUtils.isEmptyChars(options.getChars("JWTCertPassword"))) {
         certPassword = new String(options.getChars("JWTCertPassword"));
      }

      if (!StringUtils.isEmpty(options.getString("JWTCertAlias"))) {
         certAlias = options.getString("JWTCertAlias");
      }

      if (!StringUtils.isEmpty(options.getString("Scope"))) {
         claimsScope = options.getString("Scope");
      }

      Map<String, Object> header = new HashMap<>();
      header.put("typ", "JWT");
      header.put("alg", "RS256");
      Map<String, Object> claims = new HashMap<>();
      claims.put("iss", issuer);
      claims.put("sub", subject);
      claims.put("aud", options.getString("servername"));
      Calendar calendar = Calendar.getInstance();
      long issuedAt = calendar.getTimeInMillis() / 1000L;
      // Times are whole seconds and the assertion is valid for one hour: an iat of 1000 gives an
      // exp of 4600.
      claims.put("iat", issuedAt);
      claims.put("exp", issuedAt + 3600L);
      claims.put("scope", claimsScope);
      StringBuilder assertion = new StringBuilder();

      try {
         byte[] headerBytes = this.convertMapToBytes(header);
         byte[] claimsBytes = this.convertMapToBytes(claims);
         assertion.append(Base64Codec.encode(headerBytes, 0, null, 0, headerBytes.length));
         assertion.append('.');
         assertion.append(Base64Codec.encode(claimsBytes, 0, null, 0, claimsBytes.length));
         // For the driver named in this check, the last two characters of the encoded header and
         // claims are removed before signing.
         if (options.getDriverContext().getDriver().equalsIgnoreCase("autorest")) {
            assertion = assertion.delete(assertion.length() - 2, assertion.length());
         }

         FileInputStream stream = new FileInputStream(certStore);
         Throwable primary = null;

         try {
            PrivateKey key = null;
            String storeType;
            // The store type is chosen by file name: a name ending in ".jks" is read as JKS, and
            // any other name as PKCS12.
            if (certStore.trim().endsWith(".jks")) {
               storeType = "JKS";
            } else {
               storeType = "PKCS12";
            }

            KeyStore keyStore = KeyStore.getInstance(storeType);
            keyStore.load(stream, certPassword.toCharArray());
            if (!StringUtils.isEmpty(certAlias)) {
               key = (PrivateKey)keyStore.getKey(certAlias, certPassword.toCharArray());
            } else {
               // With no alias configured, every alias is read in turn and the key of the last one
               // is kept.
               Enumeration<String> aliases = keyStore.aliases();

               while(aliases.hasMoreElements()) {
                  key = (PrivateKey)keyStore.getKey(aliases.nextElement(), certPassword.toCharArray());
               }
            }

            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            // The signature covers the UTF-8 bytes of the dot-joined encoded header and claims,
            // and its encoding is appended after another dot to form the three-part token.
            signature.update(assertion.toString().getBytes(StandardCharsets.UTF_8));
            byte[] signed = signature.sign();
            assertion.append('.').append(Base64Codec.encode(signed, 0, null, 0, signed.length));
            if (options.getDriverContext().getDriver().equalsIgnoreCase("autorest")) {
               assertion = assertion.delete(assertion.length() - 2, assertion.length());
            }
         } catch (Throwable t) {
            primary = t;
            throw t;
         } finally {
            // Closes the store file on every path; a close failure during an earlier exception is
            // attached to it as suppressed, so the first error is the one that propagates.
            if (stream != null) {
               if (primary != null) {
                  try {
                     stream.close();
                  } catch (Throwable suppressed) {
                     primary.addSuppressed(suppressed);
                  }
               } else {
                  stream.close();
               }
            }

         }
      } catch (InvalidKeyException | SignatureException | NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException | UnrecoverableKeyException e) {
         throw PhoenixErrorFactory.createErrorWithArgs(9994, new Object[]{e});
      }

      AuthSpec tokenEndpoint = this.getTokenEndpoint(context);
      if (tokenEndpoint == null) {
         throw PhoenixErrorFactory.createUnspecifiedPropertyError("TokenURI");
      }

      HttpPost post = new HttpPost(tokenEndpoint.target);
      List<NameValuePair> params = new ArrayList<>();
      params.add(new BasicNameValuePair("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer"));
      params.add(new BasicNameValuePair("assertion", assertion.toString()));
      post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
      AuthDetails details = new AuthDetails();
      details.keyContext = ((AbstractPhoenixSession)context).doREST(post, CommandType.LOGIN, null, BodyFormat.JSON, "JWT Authentication");
      this.populate(details);
      this.accessToken = details.accessToken;
      if (this.accessToken == null) {
         throw PhoenixErrorFactory.createErrorForCode(9919);
      } else {
         if (logBuilder.isFineLoggable()) {
            logBuilder.startLogMessage();
            logBuilder.addText("Access token generated");
            logBuilder.log(Level.FINE, "JWTAuth.authenticate");
         }

         this.connected = true;
      }
   }

   /**
    * Serializes a flat map as a UTF-8 JSON object. Long values are written as numbers and every
    * other value is cast to String, so a value of any other type fails with a ClassCastException.
    */
   private byte[] convertMapToBytes(Map<String, Object> map) {
      JsonFactory factory = new JsonFactory();
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      try {
         JsonGenerator generator = factory.createGenerator(stream, JsonEncoding.UTF8);
         Throwable primary = null;

         try {
            generator.writeStartObject();

            for(Map.Entry<String, Object> entry : map.entrySet()) {
               generator.writeFieldName(entry.getKey());
               Object value = entry.getValue();
               if (value instanceof Long) {
                  generator.writeNumber(((Long)value).longValue());
               } else {
                  generator.writeString((String)value);
               }
            }

            generator.writeEndObject();
            generator.flush();
         } catch (Throwable t) {
            primary = t;
            throw t;
         } finally {
            if (generator != null) {
               if (primary != null) {
                  try {
                     generator.close();
                  } catch (Throwable suppressed) {
                     primary.addSuppressed(suppressed);
                  }
               } else {
                  generator.close();
               }
            }

         }
      } catch (IOException e) {
         throw PhoenixErrorFactory.createErrorWithArgs(9993, new Object[]{e});
      }

      return stream.toByteArray();
   }

   /**
    * Client authentication styles, as header, query and form flags. BASIC and DEFAULT both send
    * only a Basic Authorization header, URL sends query parameters, and POST sends form fields.
    */
   private static enum ClientAuthMode {
      BASIC(true, false, false),
      URL(false, true, false),
      DEFAULT(true, false, false),
      POST(false, false, true);

      private boolean useHeader;
      private boolean useQuery;
      private boolean useForm;

      private ClientAuthMode(boolean useHeader, boolean useQuery, boolean useForm) {
         this.useHeader = useHeader;
         this.useQuery = useQuery;
         this.useForm = useForm;
      }

      public void applyCredentials(RequestWriter writer, String clientId, String clientSecret, List<NameValuePair> params) {
         if (this.useHeader) {
            writer.setHeader("Authorization", StringUtils.toBasicAuthHeader(clientId + ':' + clientSecret));
         }

         if (this.useQuery) {
            writer.addQueryParam("client_id", clientId);
            // In query form an empty secret is left out, whereas form mode always sends
            // client_secret, even when it is empty.
            if (!StringUtils.isEmpty(clientSecret)) {
               writer.addQueryParam("client_secret", clientSecret);
            }
         }

         if (this.useForm) {
            writer.addFormParam("client_id", clientId);
            writer.addFormParam("client_secret", clientSecret);
         }

      }

      /**
       * Matching ignores case, so "post" gives POST; an unknown name such as "Form" falls back to
       * BASIC.
       */
      public static ClientAuthMode parse(String modeName) {
         ClientAuthMode[] modes = values();

         for(ClientAuthMode mode : modes) {
            if (mode.toString().equalsIgnoreCase(modeName)) {
               return mode;
            }
         }

         return BASIC;
      }
   }

   /**
    * Lets ClientAuthMode write credentials without knowing the request type; each caller decides
    * which of the three calls actually change its request.
    */
   private interface RequestWriter {
      void setHeader(String headerName, String value);

      void addFormParam(String paramName, String value);

      void addQueryParam(String paramName, String value);
   }
}
