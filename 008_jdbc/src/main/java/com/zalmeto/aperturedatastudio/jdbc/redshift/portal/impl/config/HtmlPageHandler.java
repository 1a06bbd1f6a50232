package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;

import java.io.IOException;

/** Returns the portal HTML page from the embedded gzipped resource. */
public class HtmlPageHandler {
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
  HtmlPageHandler(final BaseDriver driver, final Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  /**
   * Serves the portal HTML page; the requested URI does not affect the content.
   *
   * @param requestUri the requested URI
   * @return a ResponseBuilder for the HTML page
   * @throws IOException in case of I/O errors
   */
  public ResponseBuilder serve(final String requestUri) throws IOException {
    return new ResponseBuilder()
        .status(200)
        .mimeType(MIME.HTML)
        .resourceBody(driver, "portal-web.html.gz");
  }

}
