package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;

import java.io.IOException;

/**
 * Serves the configuration JSON file used to initialize the connection form, choosing the JDBC or
 * ODBC variant by caller.
 */
public class ConfigFileHandler {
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
  ConfigFileHandler(final BaseDriver driver, final Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  /**
   * Returns the config file for the http GET method. It is expected to be a JSON string.
   *
   * @param requestUri the requested URI
   * @return the response builder containing the config file content.
   * @throws IOException if the config file cannot be read from portal resource
   */
  ResponseBuilder serve(final String requestUri) throws IOException {
    return new ResponseBuilder().status(200).mimeType(MIME.JSON).resourceBody(
        driver, caller == Caller.ODBC ? "odbcConfig.json" : "jdbcConfig.json");
  }

}
