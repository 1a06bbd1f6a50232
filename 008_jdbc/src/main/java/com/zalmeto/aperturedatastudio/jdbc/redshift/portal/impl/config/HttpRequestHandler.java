/*
 * Handles one portal connection on its own thread: it reads the request line and, for POST, the
 * body, then offers the path first to the driver and then to built-in handlers. It writes a single
 * response and closes the socket after a one-second pause. Shared state lives on the RequestPaths
 * server: each connection refreshes the idle timeout, /ping and /changeTimeout change it, and
 * /quit sets quitRequested. Supported data paths get debug-record query parameters added before
 * dispatch. An exception anywhere becomes a 500 response carrying its message.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.ConstantsAPI;
import com.ddtek.portal.api.LoggerAPI;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.LoggerAdapter;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;
import com.zalmeto.aperturedatastudio.jdbcx.redshift.base.BaseDataSource;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

class HttpRequestHandler extends Thread implements ConstantsAPI {
  private final RequestPaths server;
  private final Socket socket;
  private final LoggerAPI logger;
  private final String driverName;

  public static final String LOG_PREFIX = "datadirect.cloud.drivercommunication.";
  /**
   * Prefixes checked by isSupportedPath; only requests to these paths are given debug-record
   * parameters by withDebugRecordParams.
   */
  public static final String[] SUPPORTED_PATHS = new String[]{
    "/sample", "/entityDetails", "/entityRelations", "/connect", "/execute", "/sessionrecordings"
  };

  HttpRequestHandler(RequestPaths server, Socket sock) {
    this.server = server;
    this.socket = sock;
    this.driverName = server.driver.getClass().getSimpleName();
    Logger javaLogger = Logger.getLogger(LOG_PREFIX + driverName);
    this.logger = new LoggerAdapter(javaLogger);
  }

  @Override
  public void run() {
    server.resetIdleTimeout(server.getTimeoutSeconds());

    String request = "";
    try {
      // Reads block at most the server timeout, converted from seconds to milliseconds; a stalled
      // client ends in an exception and a 500 answer.
      socket.setSoTimeout(server.getTimeoutSeconds() * 1000);
      InputStream input = socket.getInputStream();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      // read the request line up to the first newline or end of stream
      int b = 0;
      // Carriage returns are dropped, and a newline sets b to -2 to leave the loop. So "GET /x
      // HTTP/1.1\r\n" becomes "GET /x HTTP/1.1", and the headers stay unread in the stream for
      // readBody.
      while (b >= 0) {
        b = input.read();
        switch (b) {
          case -1:
          case 13:
            break;
          case 10:
            b = -2;
            break;
          default:
            baos.write((byte)b);
        }
      }

      request = baos.toString("UTF-8");
      // Pings log at FINEST, so frequent pings do not appear at CONFIG level.
      Level logLevel = request.startsWith("POST /ping") ? Level.FINEST : Level.CONFIG;

      if (logger.isLoggable(logLevel)) {
        logger.startLogMessage(request).log(logLevel, this.getClass().toString() + ".run");
      }

      if (request.startsWith("POST")) {
        byte[] body = readBody(input);
        // The second space-separated token is the path, e.g. "/ping?x=1" from "POST /ping?x=1
        // HTTP/1.1". A line without a space throws here and is answered with 500.
        handlePost(request.split(" ")[1], body);
        socket.shutdownOutput();
      } else if (request.startsWith("GET")) {
        handleGet(request.split(" ")[1]);
        socket.shutdownOutput();
      } else if (!request.isEmpty()) {
        new ResponseBuilder().status(400).writeTo(socket.getOutputStream());
        socket.shutdownOutput();
      }
    } catch (Exception e) {
      try {
        if (logger.isSevereLoggable()) {
          logger.log(Level.SEVERE, buildLogMessage(" HANDLER ERROR ", request, " ERROR: "), e);
        }

        new ResponseBuilder()
          .status(500)
          .contentType(MIME.TEXT)
          .text(e.getMessage())
          .writeTo(socket.getOutputStream());
        socket.shutdownOutput();
      } catch (Exception ex) {
        try {
          if (logger.isSevereLoggable()) {
            logger.log(Level.SEVERE, buildLogMessage(" HANDLER EXCEPTION HANDLER ERROR ", request, " ERROR: "), ex);
          }
        } catch (Exception ignored) {
        }
      }
    }

    RequestPaths.sleep(1000L);
    try {
      socket.close();
    } catch (IOException ignored) {
    }
  }

  /**
   * The driver gets the first chance to answer. /options is then always replaced by the JSON of
   * server.options. Anything still unanswered becomes a 404 carrying X-Branded-Name, which the
   * expose header lets the browser UI read.
   */
  private void handleGet(String path) throws IOException {
    path = withDebugRecordParams(path, (Map)null);
    ResponseBuilder response = (ResponseBuilder)server.driver.executeGetForUI(path);

    if (path.startsWith("/options")) {
      response = new JsonHandler(server.driver, server.caller).toJsonResponse(server.options);
      response.header("X-Branded-Name", BaseDataSource.getSubProtocolPrefix());
      response.header("Access-Control-Expose-Headers", "X-Branded-Name");
    }

    if (null == response) {
      response = new ResponseBuilder().status(404);
      response.header("X-Branded-Name", BaseDataSource.getSubProtocolPrefix());
      response.header("Access-Control-Expose-Headers", "X-Branded-Name");
    }

    response.writeTo(socket.getOutputStream());
  }

  /**
   * Body parameters are parsed before dispatch so their dv entry can decide whether debug-record
   * parameters are added. Built-in paths are tried only when the driver returns null, and an
   * unmatched path gets a 400.
   */
  private void handlePost(String path, byte[] body) throws IOException {
    path = withDebugRecordParams(path, RequestRouter.parseParams(body, server.driver));
    ResponseBuilder response = (ResponseBuilder)server.driver.executePostForUI(path, body);

    if (null == response) {
      Map<String, String> params = RequestRouter.parseParams(body, server.driver);

      if (path.startsWith("/ping")) {
        if ("true".equals(params.get("safari"))) {
          // A ping with safari=true stretches the idle timeout to 3600 seconds instead of the
          // configured value.
          server.resetIdleTimeout(3600);
        } else {
          server.resetIdleTimeout(server.getTimeoutSeconds());
        }
        response = new SuccessHandler(server.driver, server.caller).handle(params);
      } else if (path.startsWith("/save")) {
        response = new NotImplementedHandler(server.driver, server.caller).handle(params);
      } else if (path.startsWith("/changeTimeout")) {
        // Without a timeout parameter the current value is reused; a non-numeric value makes
        // parseInt throw, which run turns into a 500.
        params.putIfAbsent("timeout", Integer.toString(server.getTimeoutSeconds()));
        response = new ChangeTimeoutHandler(server.driver, server.caller).handle(params);
        server.updateTimeout(Integer.parseInt(params.get("timeout")), 5);
      } else if (path.startsWith("/readFile")) {
        response = new RestConfigFileHandler(server.driver, server.caller).handle(params);
      } else if (path.startsWith("/quit")) {
        response = new GoodbyeHandler(server.driver, server.caller).handle(params);
        server.quitRequested = true;
      }
    }

    if (null == response) {
      response = new ResponseBuilder().status(400);
      response.header("X-Branded-Name", BaseDataSource.getSubProtocolPrefix());
      response.header("Access-Control-Expose-Headers", "X-Branded-Name");
    }

    response.writeTo(socket.getOutputStream());
  }

  /**
   * Builds text like "<driver>:jdbc:portal-ui:<port>\r\n Request: GET /x\r\n ERROR:  HANDLER ERROR
   * ", with the suffix argument written before the prefix.
   */
  private String buildLogMessage(String prefix, String requestData, String suffix) {
    return new StringBuilder(this.driverName)
        .append(server.caller == Caller.ODBC ? ":odbc" : ":jdbc")
        .append(":portal-ui:")
        .append(server.serverSocket.getLocalPort())
        .append("\r\n")
        .append(" Request: ")
        .append(requestData)
        .append("\r\n")
        .append(suffix)
        .append(prefix)
        .toString();
  }

  /**
   * Consumes header lines until one starts with content-length:, ignoring case, and joins every
   * digit after the colon, so "Content-Length: 42" gives 42. If the stream ends before such a
   * line, it returns 0 with all headers consumed, and readBody then fails with EOFException.
   */
  private int readContentLength(InputStream input) throws IOException {
    StringBuilder header = new StringBuilder();

    while (true) {
      int ch = input.read();
      if (ch == -1) {
        return 0;
      }
      if (ch == '\n') {
        String line = header.toString().toLowerCase();
        if (line.startsWith("content-length:")) {
          int length = 0;
          for (int i = line.indexOf(':') + 1; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c >= '0' && c <= '9') {
              length = length * 10 + c - 48;
            }
          }
          return length;
        }
        header.setLength(0);
      } else if (ch != '\r') {
        header.append((char)ch);
      }
    }
  }

  /**
   * Returns exactly Content-Length bytes after the headers, or an empty array when the length is
   * 0.
   */
  private byte[] readBody(InputStream input) throws IOException {
    int contentLength = readContentLength(input);
    int lineCount = 1;  // the Content-Length line already ended with a newline

    // skip the remaining headers up to the blank line
    while (lineCount != 2) {
      int ch = input.read();
      switch (ch) {
        case -1:
          throw new EOFException("Unexpected end of request headers");
        case '\r':
          break;
        case '\n':
          lineCount++;
          break;
        default:
          // Any other character means the line was not blank, so counting restarts; two newlines
          // in a row, with carriage returns ignored, mark the end of the headers.
          lineCount = 0;
      }
    }

    byte[] body = new byte[contentLength];
    int totalRead = 0;

    // A single read may return fewer bytes than requested, so reading repeats until the array is
    // full; reaching end of stream first raises EOFException.
    while (totalRead < contentLength) {
      int read = input.read(body, totalRead, body.length - totalRead);
      if (read > 0) {
        totalRead += read;
      } else if (read < 0) {
        throw new EOFException("Unexpected end of request body");
      }
    }

    return body;
  }

  /**
   * This is a prefix match, so "/connect?x=1" counts as supported, and so does "/connectAll".
   */
  public static boolean isSupportedPath(String uri) {
    for (String path : SUPPORTED_PATHS) {
      if (uri.startsWith(path)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Leaves unsupported paths unchanged. It also leaves the path alone when a dv value exists
   * without enablelogging=true in any letter case. GET passes null params, so every supported GET
   * path is changed. Otherwise the fixed default id and password are appended, joined with & when
   * a query already exists, e.g. "/connect?a=1" becomes "/connect?a=1&DebugRecordId=...".
   */
  private String withDebugRecordParams(String uri, Map<String, String> params) {
    if (!isSupportedPath(uri)) {
      return uri;
    }

    if (params != null && params.containsKey("dv")) {
      String dv = params.get("dv");
      if (!dv.toLowerCase().contains("enablelogging=true")) {
        return uri;
      }
    }

    StringBuilder sb = new StringBuilder();
    sb.append(DebugRecordHandler.DEBUG_RECORD_ID).append("=")
      .append("defaultDebugRecordId");
    sb.append("&")
      .append(DebugRecordHandler.DEBUG_RECORD_PASSWORD_PARAM).append("=")
      .append("defaultDebugRecordPassword");

    return uri.contains("?") ? uri + "&" + sb : uri + "?" + sb;
  }
}
