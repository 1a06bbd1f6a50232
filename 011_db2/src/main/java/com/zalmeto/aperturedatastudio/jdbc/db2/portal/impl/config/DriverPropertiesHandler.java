package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.props.ConnectionStringIssue;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Handles requests to validate driver properties and return the driver properties.
 */
public class DriverPropertiesHandler {

  private final BaseDriver driver;
  private final Caller caller;

  DriverPropertiesHandler(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public ResponseBuilder handle(Map<String, String> urlParams) throws IOException {
    // Build the response with the driver properties
    final String dv = urlParams.get("dv");
    LinkedHashMap props = new LinkedHashMap<>();
    this.driver.getDriverProperties(dv, props);
    JSONObject jobj = ConnectionStringIssue.toJson(props);

    // Return the JSON in the HTTP response
    return new ResponseBuilder().setStatus(200).setContentType(MIME.JSON).setJson(jobj);
  }
}
