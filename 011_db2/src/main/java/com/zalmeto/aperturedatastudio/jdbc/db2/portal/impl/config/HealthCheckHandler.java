package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;

import java.util.Map;

public class HealthCheckHandler
{
  /**
   * Driver
   */
  private final BaseDriver driver;

  /**
   * Caller
   */
  private final Caller caller;

  /**
   * Construct {@link HealthCheckHandler}.
   *
   * @param driver driver used to form this object
   * @param caller caller
   */
  HealthCheckHandler(BaseDriver driver, Caller caller)
  {
    this.driver = driver;
    this.caller = caller;
  }

  public ResponseBuilder checkHealth(Map<String, String> args)
  {
    return new ResponseBuilder().status(200).mimeType(MIME.JSON).stringEntity("{\"success\":true}");
  }
}
