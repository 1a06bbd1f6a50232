/*
 * Answers every request with a bare HTTP 501 response that has no content type or body set.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;

import java.util.Map;

/**
 * Answers every request with 'Not Implemented'.
 */
public class NotImplementedHandler {

  private final BaseDriver driver;
  private final Caller caller;

  NotImplementedHandler(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  /**
   * urlParams is never touched, so any input, including an empty or null map, gives the same
   * response.
   */
  public ResponseBuilder handle(Map<String, String> urlParams) {
    // Just return a 501 NOT IMPLEMENTED
    return new ResponseBuilder().setStatus(501);
  }
}
