/*
 * Dispatches portal requests by path. A null body means GET, matched by prefix in a fixed order; a
 * non-null body means POST, whose query-string body is first decoded into a parameter map. Most
 * routes build a fresh handler per request, while the OAuth and schema handlers are created lazily
 * once and shared across calls under one lock. Any exception from routing becomes a 500 plain-text
 * response holding the stack trace, and every non-null response gets branding headers.
 * setOAuthMode must be given a non-zero mode before the OAuth routes do more than report not
 * implemented.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.OAuthHandlerAPI;
import com.ddtek.portal.api.ResponseAPI;
import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.BaseDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The main request dispatcher for Portal web/agent requests.
 */
public class PortalRequestRouter {

  /**
   * Both are forwarded unchanged to every handler built by this router.
   */
  private final BaseDriver driver;
  private final Caller caller;

  public PortalRequestRouter(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  /**
   * Guards lazy creation of both oauthHandler and schemaHandler, so concurrent requests create at
   * most one of each.
   */
  private final Object lock = new Object();
  private OAuthHandlerAPI oauthHandler = null;
  private SchemaHandlerAPI schemaHandler = null;
  /**
   * Zero disables OAuth: getOAuthHandler returns null, the /oauth2 routes answer 400 and unmatched
   * GETs get no token fallback.
   */
  private int oauthMode = 0;

  public ResponseBuilder handleRequest(String path, byte[] queryBody) {
    ResponseBuilder responseBuilder = null;
    try {
      // An empty but non-null body still takes the POST route and parses to an empty map. The cast
      // expects ResponseBuilder; a handler returning another ResponseAPI type throws
      // ClassCastException, which the catch below turns into a 500.
      responseBuilder = (ResponseBuilder) (queryBody == null
          ? routeGetRequest(path)
          : routePostRequest(path, queryBody));
    } catch (Exception e) {
      try {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
          try (PrintStream tmpPs = new PrintStream(baos)) {
            // Closing the PrintStream before toByteArray flushes the whole trace into baos.
            e.printStackTrace(tmpPs);
          }
          responseBuilder = new ResponseBuilder().setStatus(500)
              .setContentType(MIME.TEXT)
              .setBytes(baos.toByteArray());
        }
      } catch (IOException ioException) {
        // ignore
      }
    }

    // A null result means no route matched, so the caller receives null instead of an error
    // response.
    if (responseBuilder != null) {
      // Branding is passed to the client via HTTP headers
      String subProtocolPrefix = BaseDataSource.getSubProtocolPrefix();
      responseBuilder.setHeader("X-Branded-Name", subProtocolPrefix);
      responseBuilder.setHeader("Access-Control-Expose-Headers", "X-Branded-Name");
    }

    return responseBuilder;
  }

  /**
   * Does the work for a GET request.
   *
   * @param path the Agent or Web URI path info
   * @return the servlet response
   */
  private ResponseAPI routeGetRequest(String path) throws IOException {
    ResponseAPI response = null;
    // The query string is dropped for matching only: for "/about?x=1" pathOnly is "/about", while
    // most handlers still receive the full path.
    String pathOnly = path.split("\\?")[0];

    // Resolved on every GET but tested only after the fixed prefixes, so a path starting with
    // "/jdbc" never reaches the servicePath branch.
    String servicePath = ServicePathResolver.resolve(driver, caller, null);

    // Branches are tried in order and the first match wins; startsWith also matches longer names,
    // so "/formX" goes to ConfigFileHandler.
    if (pathOnly.startsWith("/form")) {
      ConfigFileHandler handler = new ConfigFileHandler(driver, caller);
      response = handler.handle(path);
    } else if (pathOnly.startsWith("/metadata")) {
      response = new ResponseBuilder().setStatus(200).setContentType(MIME.JSON)
          .setText("{\"success\": true}");
    } else if (pathOnly.startsWith("/connopts")) {
      response = new ResponseBuilder().setStatus(200).setContentType(MIME.JSON)
          .setText("{\"success\": true, \"service\": {\"error\": \"No more data is available.\"}, \"dv\": {}}");
    } else if (pathOnly.startsWith("/oauth2")) {
      OAuthHandlerAPI oAuthHandler = getOAuthHandler();
      if (oAuthHandler == null) {
        response = new ResponseBuilder().setStatus(400).setContentType(MIME.TEXT)
            .setText("GET /oauth2 not implemented");
      } else {
        response = oAuthHandler.doOAuthRedirect(path);
      }
    } else if (pathOnly.startsWith("/diags")) {
      SystemInfoHandler handler = new SystemInfoHandler(driver, caller);
      response = handler.handle(path);
    } else if (pathOnly.startsWith("/help/")) {
      HelpHandler handler = new HelpHandler(driver, caller);
      response = handler.handle(path);
    } else if (pathOnly.startsWith("/about")) {
      AboutHandler handler = new AboutHandler(driver, caller);
      response = handler.aboutResponse();
    } else if (pathOnly.startsWith("/types")) {
      CommandMetadataHandler handler = new CommandMetadataHandler(driver, caller);
      response = handler.metadataResponse();
    } else if (pathOnly.startsWith("/relay")
        && path.contains("url=")) {
      RemoteUrlHandler handler = new RemoteUrlHandler(driver, caller);
      response = handler.handle(path);
    } else if (pathOnly.startsWith("/jdbc") || pathOnly.startsWith("/odbc")) {
      PortalWebHandler handler = new PortalWebHandler(driver, caller);
      response = handler.handle(path);
    } else if (pathOnly.contains(servicePath)) {
      PortalWebHandler handler = new PortalWebHandler(driver, caller);
      // This handler receives servicePath, not the request path, so anything else in the request
      // path is not passed on.
      response = handler.handle(servicePath);
    } else if (pathOnly.endsWith("/favicon.ico")) {
      UiResourceHandler handler = new UiResourceHandler(driver, caller);
      response = handler.handle(path);
    } else if (pathOnly.endsWith(".svg") || pathOnly.endsWith(".png")) {
      UiResourceHandler handler = new UiResourceHandler(driver, caller);
      response = handler.handle(path);
    }

    if (response == null) {
      /* Unmatched paths fall back to the OAuth token handler, if one is configured */
      OAuthHandlerAPI oAuthHandler = getOAuthHandler();
      if (oAuthHandler != null) {
        // With OAuth disabled the response stays null.
        response = oAuthHandler.doOAuth2Token(path);
      }
    }
    return response;
  }

  /**
   * Determine which file to load for the {@code start} page.
   *
   * @param entityPath the requested start page, or null to use the driver's default
   * @return the resource to send back to the client.
   */
  public String resolveStartPage(String entityPath) {
    // An explicit entityPath wins; otherwise the driver's UI launch path; if that is also null,
    // odbc.html for ODBC callers and jdbc.html for any other.
    if (entityPath == null) {
      String uiLaunchPath = driver.getUILaunchPath();
      if (uiLaunchPath != null) {
        return uiLaunchPath;
      }
    } else {
      return entityPath;
    }
    return (this.caller == Caller.ODBC) ? "odbc.html" : "jdbc.html";
  }


  /**
   * Does the work for a POST request.
   *
   * @param path the Agent/webPath path info
   * @param body the HTTP request body
   * @return the response object
   * @throws IOException if any problem occurs while handling the request.
   */
  public ResponseAPI routePostRequest(String path, byte[] body)
      throws IOException {

    ResponseAPI response = null;

    /*
     * The post body is a query string, so parse it into its parameters.
     */
    Map<String, String> paramsMap = parseParameters(body, driver);

    // Route the request based on the context path
    if (path.startsWith("/validate")) {
      // Unlike GET, POST matching runs on the full path, query string included, and is a
      // case-sensitive prefix test, so "/permOpen" and "/permclose" match only as written.
      DriverPropertiesHandler handler = new DriverPropertiesHandler(driver, caller);
      response = handler.handle(paramsMap);
    } else if (path.startsWith("/connect")) {
      // /connect and /permOpen are handled identically by running the query described by the
      // parameters.
      SqlQueryHandler handler = new SqlQueryHandler(driver, caller);
      response = handler.runQuery(paramsMap);
    } else if (path.startsWith("/permOpen")) {
      SqlQueryHandler handler = new SqlQueryHandler(driver, caller);
      response = handler.runQuery(paramsMap);
    } else if (path.startsWith("/servicestatus")) {
      // Fixed placeholder replies; the request parameters are not read.
      response = new ResponseBuilder().setStatus(200)
          .setContentType(MIME.JSON)
          .setText("{\"Name\": \"\",\"Status\": \"not_used\"}");
    } else if (path.startsWith("/permclose")) {
      response = new ResponseBuilder().setStatus(200)
          .setContentType(MIME.JSON)
          .setText("{\"status\":\"Connection Closed Successfully\"}");
    } else if (path.startsWith("/execute")) {
      MetadataHandler handler = new MetadataHandler(driver, caller);
      response = handler.runOperation(paramsMap);
    } else if (path.startsWith("/oauth2")) {
      OAuthHandlerAPI oAuthHandler = getOAuthHandler();
      if (oAuthHandler == null) {
        response = new ResponseBuilder().setStatus(400)
            .setContentType(MIME.TEXT)
            .setText("POST /oauth2 not implemented");
      } else {
        response = oAuthHandler.doOAuth2Authorize(paramsMap);
      }
    } else if (path.startsWith("/sample")) {
      // The three schema routes share one lazily created handler and differ only in the operation
      // name passed to getJSONResponse.
      SchemaHandlerAPI schemaHandler = getSchemaHandler();
      if (schemaHandler == null) {
        response = new ResponseBuilder().setStatus(400)
            .setContentType(MIME.TEXT)
            .setText("POST /sample not implemented");
      } else {
        response = new ResponseBuilder().setStatus(200)
            .setContentType(MIME.JSON)
            .setText(schemaHandler.getJSONResponse(paramsMap, "SAMPLE"));
      }
    } else if (path.startsWith("/entityDetails")) {
      SchemaHandlerAPI schemaHandler = getSchemaHandler();
      if (schemaHandler == null) {
        response = new ResponseBuilder().setStatus(400)
            .setContentType(MIME.TEXT)
            .setText("POST /entityDetails not implemented");
      } else {
        response = new ResponseBuilder().setStatus(200)
            .setContentType(MIME.JSON)
            .setText(schemaHandler.getJSONResponse(paramsMap, "ENTITYDETAILS"));
      }
    } else if (path.startsWith("/entityRelations")) {
      SchemaHandlerAPI schemaHandler = getSchemaHandler();
      if (schemaHandler == null) {
        response = new ResponseBuilder().setStatus(400)
            .setContentType(MIME.TEXT)
            .setText("POST /entityRelations not implemented");
      } else {
        response = new ResponseBuilder().setStatus(200)
            .setContentType(MIME.JSON)
            .setText(schemaHandler.getJSONResponse(paramsMap, "ENTITYRELATIONS"));
      }
    }
    return response;
  }

  private OAuthHandlerAPI getOAuthHandler() {
    // oauthMode is read outside the lock. Once a handler exists it is returned as is, so a later
    // non-zero setOAuthMode does not rebuild it with the new mode.
    if (oauthMode == 0) {
      return null;
    }
    synchronized (lock) {
      if (oauthHandler == null) {
        String driverName = driver.getDriverRootName();
        oauthHandler = driver.newOAuthHandler(driverName, oauthMode);
      }
    }
    return oauthHandler;
  }

  private SchemaHandlerAPI getSchemaHandler() {
    synchronized (lock) {
      // If newSchemaHandler returns null, each later call tries again and the schema routes answer
      // 400 meanwhile.
      if (schemaHandler == null) {
        schemaHandler = driver.newSchemaHandler();
      }
    }
    return schemaHandler;
  }

  /**
   * Splits a UTF-8 form-encoded body on '&' and on the first '=' of each pair, URL-decoding key
   * and value; pairs without '=' are skipped and a repeated key keeps its last value. For example,
   * "a=1&b&c=x%3Dy" gives {a=1, c=x=y}. body must be non-null, and an empty body yields an empty
   * map.
   */
  public static Map<String, String> parseParameters(byte[] body, BaseDriver driver) {
    Map<String, String> args = new HashMap<>();
    try {
      String postBody;
      if (body.length > 0) {
        postBody = new String(body, StandardCharsets.UTF_8);
        for (String pair : postBody.split("\\&")) {
          int eqAt = pair.indexOf('=');
          if (eqAt < 0) {
            continue;
          }
          // For ODBC drivers the dv value is prefixed with the driver's full name, so dv=Foo
          // becomes getDriverFullName() followed by Foo; other keys are stored as decoded.
          if (driver.isODBC() && URLDecoder.decode(pair.substring(0, eqAt), "UTF-8")
              .equals("dv")) {
            String dataviewForODBC = driver.getDriverFullName()
                + URLDecoder.decode(pair.substring(eqAt + 1), "UTF-8");
            args.put(
                URLDecoder.decode(pair.substring(0, eqAt), "UTF-8"),
                dataviewForODBC
            );
          } else {
            // URLDecoder also turns '+' into a space, so "a=b+c" yields "b c". A malformed percent
            // escape throws IllegalArgumentException, which is not caught here and, when reached
            // through handleRequest, becomes a 500 response.
            args.put(URLDecoder.decode(pair.substring(0, eqAt), "UTF-8"),
                URLDecoder.decode(pair.substring(eqAt + 1), "UTF-8"));
          }
        }
      }
    } catch (UnsupportedEncodingException ignored) {
      // cannot happen, UTF-8 is always supported.
    }
    return args;
  }

  /**
   * Setting 0 makes getOAuthHandler return null again, even if a handler was already created.
   */
  public void setOAuthMode(int mode) {
    oauthMode = mode;
  }
}
