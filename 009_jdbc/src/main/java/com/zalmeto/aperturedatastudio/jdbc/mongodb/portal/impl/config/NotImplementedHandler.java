/*
 * Answers any request with status 501 and ignores the parameters; no content type or body is added
 * to the builder.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ResponseBuilder;

import java.util.Map;

public class NotImplementedHandler {
  private final BaseDriver driver;
  private final Caller caller;

  NotImplementedHandler(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public ResponseBuilder handle(Map<String, String> p) {
    return new ResponseBuilder().status(501);
  }
}
