/*
 * Answers a goodbye request with a 200 response whose HTML body is the resource bye.html. It
 * ignores the request parameters and hands the driver and the resource name to
 * ResponseBuilder.resource to look the resource up.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ResponseBuilder;

import java.io.IOException;
import java.util.Map;

public class ByeHandler {
  private final BaseDriver driver;
  private final Caller caller;

  ByeHandler(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public ResponseBuilder handle(Map<String, String> p) throws IOException {
    return new ResponseBuilder().status(200).contentType(MIME.HTML).resource(driver, "bye.html");
  }
}
