/*
 * Returns the driver's type metadata to the portal UI as a JSON response with status 200.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;

public class MetadataHandler {
  private final BaseDriver driver;
  private final Caller caller;

  MetadataHandler(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  ResponseBuilder metadataResponse() {
    // The driver result is cast to JSONObject, so any other return type throws ClassCastException.
    JSONObject metadata = (JSONObject)driver.commandTypeMetadata();
    return new ResponseBuilder()
        .status(200)
        .contentType(MIME.JSON)
        .json(metadata);
  }
}
