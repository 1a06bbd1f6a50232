/*
 * Links the portal to the driver's debug recording: one side adds recording settings to a
 * connection URL, and the other packages a finished recording as a ZIP download. Both sides read
 * only DebugRecordId and _DebugRecordPassword from a request query. Both use the portal_logs
 * folder under the driver base directory, so a record written under an id can later be fetched by
 * the same id.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseURLParser;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.URLParserFactory;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;
import com.zalmeto.aperturedatastudio.jdbc.redshift.util.DriverPaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

public class DebugRecordHandler {
  public static final String DEBUG_RECORD_ID = "DebugRecordId";
  public static final String DEBUG_RECORD_PASSWORD_PARAM = "_DebugRecordPassword";
  public static final long ONE_DAY_MILLIS = 86400000L;
  public static final long MAX_ZIP_BYTES = 104857600L;

  private BaseDriver driver;

  public DebugRecordHandler(BaseDriver driver) {
    this.driver = driver;
  }

  public ResponseBuilder serveDebugLogs(String query) {
    File logDir = new File(DriverPaths.getBaseDirectory(), "portal_logs");
    if (!logDir.exists() || !logDir.isDirectory()) {
      return new ResponseBuilder()
          .status(404)
          .contentType(MIME.TEXT)
          .text("No debug logs found");
    }

    // A malformed query leaves this empty, so the lookup below targets ".rec". An absent key
    // yields null instead, which concatenates as "null".
    String id = "";
    String pass = null;

    try {
      Map<String, String> params = parseQueryParams(query);
      id = params.get(DEBUG_RECORD_ID);
      pass = params.get(DEBUG_RECORD_PASSWORD_PARAM);
    } catch (URISyntaxException e) {
      // a malformed request keeps the empty id
    }

    File recFile = new File(logDir, id + ".rec");
    if (!recFile.exists() || !recFile.isFile()) {
      return new ResponseBuilder()
          .status(404)
          .contentType(MIME.TEXT)
          .text("No debug logs found for session: " + id);
    }

    File zip = new File(logDir, "debugRecordLogs.zip");
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // Messages the driver prints while zipping are captured here and returned in the 500 body when
    // no archive appears.
    PrintStream ps = new PrintStream(bos);
    driver.commandRecToZip(recFile.getAbsolutePath(), pass, zip.getAbsolutePath(), ps);

    // A missing or zero-length archive is treated as a failed conversion.
    if (!zip.exists() || zip.length() == 0L) {
      return new ResponseBuilder()
          .status(500)
          .contentType(MIME.TEXT)
          .text("Failed to create ZIP archive: " + bos.toString());
    }

    try {
      // The whole archive is loaded into memory so the file can be deleted before the response is
      // returned. A failed delete is only reported on stderr and still returns the 200.
      byte[] zipBytes = Files.readAllBytes(zip.toPath());
      ResponseBuilder response = new ResponseBuilder()
          .status(200)
          .contentType(MIME.ZIP)
          .bytes(zipBytes);

      response.header("Content-Disposition", 
          "attachment; filename=\"" + zip.getName() + "\"");

      try {
        Files.delete(zip.toPath());
      } catch (Exception e) {
        System.err.println("Failed to delete zip file: " + e.getMessage());
      }
      return response;
    } catch (Exception e) {
      return new ResponseBuilder()
          .status(500)
          .contentType(MIME.TEXT)
          .text("Error processing ZIP archive: " + e.getMessage());
    }
  }

  /**
   * Parses the query part of a URI-like string into a case-insensitive map that holds only the two
   * debug keys. Each pair splits at its first '=', pairs without one are dropped, and a later
   * duplicate overwrites an earlier one. For example, "/connect?debugrecordid=a1&x=2" gives
   * {debugrecordid=a1}, which get(DEBUG_RECORD_ID) still finds. Input that java.net.URI rejects,
   * such as text containing a space, throws URISyntaxException.
   */
  public static Map<String, String> parseQueryParams(String queryStr) throws URISyntaxException {
    URI uri = new URI(queryStr);
    String query = uri.getQuery();
    Map<String, String> params = new TreeMap(String.CASE_INSENSITIVE_ORDER);

    if (query != null) {
      String[] pairs = query.split("&");

      for (String pair : pairs) {
        String[] kv = pair.split("=", 2);
        if (kv.length == 2) {
          String key = kv[0];
          String value = kv[1];

          if (DEBUG_RECORD_ID.equalsIgnoreCase(key) 
              || DEBUG_RECORD_PASSWORD_PARAM.equalsIgnoreCase(key)) {
            params.put(key, value);
          }
        }
      }
    }

    return params;
  }

  /**
   * Appends a DebugRecord setting, plus _DebugRecordPassword when one is given, to dbUrl. This
   * happens only when the request carries a DebugRecordId and dbUrl itself has EnableLogging set.
   * With id a1, the URL gains ";DebugRecord=<base>/portal_logs/a1.rec". URI or SQL errors are
   * printed and dbUrl is returned as it was; only a failure to create the log folder propagates,
   * as IOException.
   */
  public static String addDebugRecordParam(BaseDriver driver, String requestPath, String dbUrl) 
      throws IOException {
    try {
      Map<String, String> params = parseQueryParams(requestPath);
      String recordId = params.get(DEBUG_RECORD_ID);

      BaseURLParser urlParser = URLParserFactory.forDriver(driver.getDriverRootName());
      BaseConnectionProperties props = new BaseConnectionProperties();
      urlParser.parse(driver.getDriverRootName(), dbUrl, props);
      boolean loggingEnabled = props.getBoolean("EnableLogging");

      if (recordId != null && loggingEnabled) {
        File logDir = new File(DriverPaths.getBaseDirectory(), "portal_logs");
        if (!logDir.exists() && !logDir.mkdirs()) {
          throw new IOException("Failed to create log directory: " + logDir.getAbsolutePath());
        }

        File logFile = new File(logDir, recordId + ".rec");
        dbUrl = dbUrl + ';' + "DebugRecord" + '=' + logFile.getAbsolutePath();

        if (params.containsKey(DEBUG_RECORD_PASSWORD_PARAM)) {
          String pass = params.get(DEBUG_RECORD_PASSWORD_PARAM);
          dbUrl = dbUrl + ';' + "_DebugRecordPassword" + '=' + pass;
        }
      }
    } catch (URISyntaxException | SQLException e) {
      e.printStackTrace();
    }
    return dbUrl;
  }
}
