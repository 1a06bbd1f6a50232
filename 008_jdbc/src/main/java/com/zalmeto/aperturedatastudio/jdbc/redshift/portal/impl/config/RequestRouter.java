package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.OAuthHandlerAPI;
import com.ddtek.portal.api.ResponseAPI;
import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;
import com.zalmeto.aperturedatastudio.jdbcx.redshift.base.BaseDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Dispatches incoming HTTP requests to specialized handlers. Coordinates request routing based on
 * URI path and request type (GET/POST), with special-cased routing for OAuth and schema
 * operations.
 */
public class RequestRouter {

  /** The driver instance associated with this handler. */
  private final BaseDriver driver;
  /** The caller type (JDBC or ODBC). */
  private final Caller caller;

  /**
   * Constructs a new instance.
   *
   * @param driver the driver instance
   * @param caller the caller type (JDBC or ODBC)
   */
  public RequestRouter(final BaseDriver driver, final Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  private final Object lock = new Object();

  private OAuthHandlerAPI oauthHandler = null;
  private SchemaHandlerAPI schemaHandler = null;
  private int oauthMode = 0;

  /**
   * Handles an incoming HTTP request and returns an appropriate response. POST bodies are expected
   * to be encoded as application/x-www-form-urlencoded.
   *
   * @param requestUri the request path (such as <code>/validate</code>) and query string.
   * @param requestBody the request body or <code>null</code> if a GET request.
   * @return the response, or null if no handler produced one
   */
  public ResponseBuilder handle(final String requestUri, final byte[] requestBody) {
    ResponseBuilder response = null;
    try {
      // Step 1: Dispatch to appropriate route
      response =
          (ResponseBuilder)
              ((requestBody == null) ? routeGet(requestUri) : routePost(requestUri, requestBody));

    } catch (Exception ex) {
      // Step 2: Generate stacktrace for unhandled exceptions
      try (ByteArrayOutputStream boas = new ByteArrayOutputStream()) {
        try (PrintStream ps = new PrintStream(boas)) {
          ex.printStackTrace(ps);
        }
        response =
            new ResponseBuilder().status(500).mimeType(MIME.TEXT).textBody(boas.toByteArray());
      } catch (final IOException e) {
        // Ignore
      }
    }

    // Step 3: Mandatory Branded-Name header
    if (response != null) {
      response.header("X-Branded-Name", BaseDataSource.getSubProtocolPrefix());
      response.header("Access-Control-Expose-Headers", "X-Branded-Name");
    }

    return response;
  }

  /**
   * Routes GET&nbsp;requests to appropriate handlers based on URI path.
   *
   * @param requestUri the request URI (including any query string)
   * @return the response
   * @throws IOException in case of I/O errors
   */
  private ResponseAPI routeGet(final String requestUri) throws IOException {
    ResponseAPI response = null;
    final String uriNoQuery = requestUri.split("\\?")[0];
    final String uiPath = RequestPaths.getUiPath(driver, caller, null);

    // Step 1: Determine which handler should process this request
    if (uriNoQuery.startsWith("/form")) {
      response = new ConfigFileHandler(driver, caller).serve(requestUri);
    } else if (uriNoQuery.startsWith("/metadata")) {
      response = new ResponseBuilder().status(200).mimeType(MIME.JSON).stringBody("{\"success\": true}");
    } else if (uriNoQuery.startsWith("/connopts")) {
      response =
          new ResponseBuilder()
              .status(200)
              .mimeType(MIME.JSON)
              .stringBody(
                  "{\"success\": true, \"service\": {\"error\": \"No more data is available.\"}, \"dv\": {}}");
    } else if (uriNoQuery.startsWith("/oauth2")) {
      final OAuthHandlerAPI oauthHandler = getOAuthHandler();
      if (oauthHandler == null) {
        response =
            new ResponseBuilder().status(400).mimeType(MIME.TEXT).stringBody("GET /oauth2 not implemented");
      } else {
        response = oauthHandler.doOAuthRedirect(requestUri);
      }
    } else if (uriNoQuery.startsWith("/diags")) {
      response = new DiagnosticsHandler(driver, caller).serve(requestUri);
    } else if (uriNoQuery.startsWith("/help/")) {
      response = new HelpHandler(driver, caller).serve(requestUri);
    } else if (uriNoQuery.startsWith("/about")) {
      response = new AboutHandler(driver, caller).getAboutResponse();
    } else if (uriNoQuery.startsWith("/types")) {
      response = new MetadataHandler(driver, caller).metadataResponse();
    } else if (uriNoQuery.startsWith("/relay") && requestUri.contains("url=")) {
      response = new RemoteResourceFetcher(driver, caller).fetchRemoteResource(requestUri);
    } else if (uriNoQuery.startsWith("/jdbc") || uriNoQuery.startsWith("/odbc")) {
      response = new HtmlPageHandler(driver, caller).serve(requestUri);
    } else if (uriNoQuery.contains(uiPath)) {
      response = new HtmlPageHandler(driver, caller).serve(uiPath);
    } else if (uriNoQuery.startsWith("/uibranding")) {
      response = new BrandingFileHandler(driver).serveBrandingFile(requestUri);
    } else if (uriNoQuery.endsWith("/sessionrecordings")) {
      response = new DebugRecordHandler(driver).serveDebugLogs(requestUri);
    } else if (uriNoQuery.endsWith("/favicon.ico")) {
      response = new UiResourceLoader(driver, caller).loadUiResource(requestUri);
    } else if (uriNoQuery.endsWith(".svg") || uriNoQuery.endsWith(".png")) {
      response = new UiResourceLoader(driver, caller).loadUiResource(requestUri);
    }

    // Step 2: If no handler claimed request, fall back to OAuth
    if (response == null) {
      final OAuthHandlerAPI oauthHandler = getOAuthHandler();
      if (oauthHandler != null) { // meaning oauthMode != 0
        response = oauthHandler.doOAuth2Token(requestUri);
      }
    }
    return response;
  }

  /**
   * Resolves the UI path. A null input falls back to the driver's UI launch path.
   *
   * @param uiPath_ path to the UI page, or null
   * @return the resolved path; if none is configured, "jdbc.html" or "odbc.html" depending on the
   *     caller
   */
  public String resolveUiPath(final String uiPath_) {
    String uiPath = uiPath_;
    if (uiPath == null) {
      uiPath = driver.getUILaunchPath();
    }
    return (uiPath != null) ? uiPath : ((caller == Caller.ODBC) ? "odbc.html" : "jdbc.html");
  }

  /**
   * Routes POST requests to appropriate handlers based on URI path.
   *
   * @param requestUri the request URI
   * @param requestBody the POST body
   * @return the response
   * @throws IOException in case of I/O errors
   */
  public ResponseAPI routePost(final String requestUri, final byte[] requestBody)
      throws IOException {
    ResponseAPI response = null;
    final Map<String, String> requestParams = parseParams(requestBody, driver);

    if (requestUri.startsWith("/validate")) {
      response = new DriverPropertiesHandler(driver, caller).handle(requestParams);

    } else if (requestUri.startsWith("/connect")) {
      response = new ConnectHandler(driver, caller).connect(requestParams, requestUri);

    } else if (requestUri.startsWith("/permOpen")) {
      response = new ConnectHandler(driver, caller).connect(requestParams, requestUri);

    } else if (requestUri.startsWith("/servicestatus")) {
      response =
          new ResponseBuilder()
              .status(200)
              .mimeType(MIME.JSON)
              .stringBody("{\"Name\": \"\",\"Status\": \"not_used\"}");

    } else if (requestUri.startsWith("/permclose")) {
      response =
          new ResponseBuilder()
              .status(200)
              .mimeType(MIME.JSON)
              .stringBody("{\"status\":\"Connection Closed Successfully\"}");

    } else if (requestUri.startsWith("/execute")) {
      response = new SqlRequestHandler(driver, caller).handleForSchema(requestParams, requestUri);

    } else if (requestUri.startsWith("/oauth2")) {
      final OAuthHandlerAPI oauthHandler = getOAuthHandler();
      if (oauthHandler == null) {
        response =
            new ResponseBuilder().status(400).mimeType(MIME.TEXT).stringBody("POST /oauth2 not implemented");
      } else {
        response = oauthHandler.doOAuth2Authorize(requestParams);
      }
    } else if (requestUri.startsWith("/sample")) {
      final SchemaHandlerAPI schemaHandler = getSchemaHandler();
      if (schemaHandler == null) {
        response =
            new ResponseBuilder().status(400).mimeType(MIME.TEXT).stringBody("POST /sample not implemented");
      } else {
        String jsonResponse = schemaHandler.getJSONResponse(requestParams, requestUri,
              "SAMPLE");
        response = new ResponseBuilder().status(200).mimeType(MIME.JSON).stringBody(jsonResponse);
      }
    } else if (requestUri.startsWith("/entityDetails")) {
      final SchemaHandlerAPI schemaHandler = getSchemaHandler();
      if (schemaHandler == null) {
        response =
            new ResponseBuilder()
                .status(400)
                .mimeType(MIME.TEXT)
                .stringBody("POST /entityDetails not implemented");
      } else {
        String jsonResponse = schemaHandler.getJSONResponse(requestParams, requestUri,
                  "ENTITYDETAILS");
        response = new ResponseBuilder().status(200).mimeType(MIME.JSON).stringBody(jsonResponse);
      }

    } else if (requestUri.startsWith("/entityRelations")) {
      final SchemaHandlerAPI schemaHandler = getSchemaHandler();
      if (schemaHandler == null) {
        response =
            new ResponseBuilder()
                .status(400)
                .mimeType(MIME.TEXT)
                .stringBody("POST /entityRelations not implemented");
      } else {
        String jsonResponse = schemaHandler.getJSONResponse(requestParams, requestUri,
              "ENTITYRELATIONS");
        response = new ResponseBuilder().status(200).mimeType(MIME.JSON).stringBody(jsonResponse);
      }
    }
    return response;
  }

  /**
   * Lazily loads and returns the OAuthHandlerAPI instance.
   *
   * @return an OAuthHandlerAPI or null if mode is disabled
   */
  private OAuthHandlerAPI getOAuthHandler() {
    if (oauthMode == 0) {
      return null;
    }
    synchronized (lock) {
      if (oauthHandler == null) {
        final String driverName = driver.getDriverRootName();
        oauthHandler = driver.newOAuthHandler(driverName, oauthMode);
      }
    }
    return oauthHandler;
  }

  /**
   * Lazily loads and returns the SchemaHandlerAPI instance.
   *
   * @return the SchemaHandlerAPI supplied by the driver
   */
  private SchemaHandlerAPI getSchemaHandler() {
    synchronized (lock) {
      if (schemaHandler == null) {
        schemaHandler = driver.newSchemaHandler();
      }
    }
    return schemaHandler;
  }
  /**
   * Parses URL-encoded parameters from the request body, decoding names and values as UTF-8. For
   * ODBC drivers the "dv" parameter value is prefixed with the driver's full name.
   *
   * @param requestBody the URL-encoded request body
   * @param driver the BaseDriver
   * @return a map of parameters (possibly empty)
   */
  public static Map<String, String> parseParams(final byte[] requestBody, final BaseDriver driver) {
    final Map<String, String> params = new HashMap<String, String>();
    try {
      // decode as UTF-8
      if (requestBody.length > 0) {
        final String bodyStr = new String(requestBody, StandardCharsets.UTF_8);
        for (final String param : bodyStr.split("\\&")) {
          final int assign = param.indexOf('=');
          // Check if URLENCODED name value is dv and if driver is ODBC
          if (driver.isODBC()
              && URLDecoder.decode(param.substring(0, assign), "UTF-8").equals("dv")) {
            // Prefix the connection string with the driver's full name
            String connString = driver.getDriverFullName();
            connString += URLDecoder.decode(param.substring(assign + 1), "UTF-8");
            params.put(URLDecoder.decode(param.substring(0, assign), "UTF-8"), connString);
          } else {
            params.put(
                URLDecoder.decode(param.substring(0, assign), "UTF-8"),
                URLDecoder.decode(param.substring(assign + 1), "UTF-8"));
          }
        }
      }

    } catch (final UnsupportedEncodingException e) {
      // Cannot occur since UTF-8 is always supported
    }
    return params;
  }

  /**
   * Sets the OAuth mode passed to the driver's OAuth handler. A value of 0 disables OAuth handling.
   * The handler is created with the mode in effect when it is first used.
   *
   * @param oauthMode the OAuth mode, 0 to disable
   */
  public void setOAuthMode(final int oauthMode) {
    this.oauthMode = oauthMode;
  }
}
