/*
 * Answers a request with an HTTP 200 HTML page whose body is the bye.html resource, loaded through
 * the driver; the URL parameters are not read.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;

import java.io.IOException;
import java.util.Map;

/**
 * Serves the bye page.
 */
public class ByePageHandler {

  private final BaseDriver driver;
  private final Caller caller;

  ByePageHandler(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public ResponseBuilder handle(Map<String, String> urlParams) throws IOException {
    // Any IOException raised while loading the resource propagates out of handle.
    return new ResponseBuilder().setStatus(200).setContentType(MIME.HTML)
        .loadResource(driver, "bye.html");
  }
}
