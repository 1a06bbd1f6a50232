package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Driver;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Provides access to packaged HTML help pages for the portal UI. */
public class HelpHandler {

  /** Help pages per driver, populated on demand the first time help is requested. */
  private static final Map<Driver, Map<String, byte[]>> resourceCache =
      new HashMap<Driver, Map<String, byte[]>>();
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
  HelpHandler(final BaseDriver driver, final Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  /**
   * Serves help page requests (local pages only).
   *
   * @param requestUri the requested URI
   * @return a ResponseBuilder for the help page, or null if there is none
   * @throws IOException in case of I/O errors
   */
  ResponseBuilder serve(final String requestUri) throws IOException {
    final Map<String, byte[]> path2Resources;
    synchronized (resourceCache) {
      loadResources();
      path2Resources = resourceCache.get(driver);
    }
    if (path2Resources == null) {
      return null;
    }
    // reduce our list file name to just the file name.
    String helpFile = requestUri.substring(requestUri.lastIndexOf('/') + 1);

    // remove .html extension
    if (helpFile.endsWith(".html")) {
      helpFile = helpFile.substring(0, helpFile.length() - 5);
    }

    // convert to lowercase and remove the dots
    helpFile = helpFile.replace(".", "");
    final byte[] helpData = path2Resources.get(helpFile.toLowerCase());
    if (helpData == null) {
      return null;
    }

    return new ResponseBuilder().status(200).mimeType(MIME.HTML).bytesBody(helpData);
  }

  /**
   * Loads the help resources into memory.
   *
   * @throws IOException on failure to read from the resources
   */
  private synchronized void loadResources() throws IOException {
    if (resourceCache.containsKey(driver)) {
      return;
    }
    final Map<String, byte[]> path2Resources = new HashMap<String, byte[]>();
    resourceCache.put(driver, path2Resources);

    byte[] keyBytes = new byte[100];
    int keyLength = 0;

    final String resourceName =
        String.format(
            "/%s/portal/%s",
            driver.getClass().getPackage().getName().replace('.', '/'),
            caller == Caller.ODBC ? "odbchelp.bin" : "jdbchelp.bin");
    // .BIN KEY/VALUE structure (UTF-8)
    // <key>0x00
    // <length><length><length>
    // <data><data>...
    try (BufferedInputStream bis =
        new BufferedInputStream(driver.getClass().getResourceAsStream(resourceName))) {
      for (; ; ) {
        final int ch = bis.read();
        if (ch != '\0' && ch != -1) {
          if (keyLength == keyBytes.length) {
            keyBytes = Arrays.copyOf(keyBytes, keyBytes.length << 1);
          }
          keyBytes[keyLength++] = (byte) ch;
          continue;
        }
        if (ch == -1) {
          return;
        }
        final String key = new String(keyBytes, 0, keyLength, StandardCharsets.UTF_8);
        keyLength = 0;

        // read 3-byte length
        final int length =
            (bis.read() & 255) * 65536 + (bis.read() & 255) * 256 + (bis.read() & 255);

        final byte[] helpData = new byte[length];

        // read data
        for (int n = 0; n < length; ) {
          n += bis.read(helpData, n, length - n);
        }

        path2Resources.put(key, helpData);
      }
    }
  }
}
