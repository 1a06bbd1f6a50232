/*
 * Returns the driver's connection properties as JSON. The request parameter dv goes to the driver,
 * which fills an ordered map, and DriverPropertiesJson turns that map into the body of a 200
 * response.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.DriverPropertiesJson;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ResponseBuilder;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DriverPropertiesHandler {
  private final BaseDriver driver;
  private final Caller caller;

  DriverPropertiesHandler(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public ResponseBuilder handle(Map<String, String> p) throws IOException {
    // Get a Map containing the driver properties.
    String dv = p.get("dv");
    // The driver fills this map in place. A LinkedHashMap keeps the entries in the order the
    // driver added them when the converter iterates over the map.
    LinkedHashMap resultMap = new LinkedHashMap<>();
    driver.getDriverProperties(dv, resultMap);

    // Convert the Map with driver properties into a JSONObject.
    JSONObject json = DriverPropertiesJson.toJson(resultMap);
    return new ResponseBuilder().status(200).contentType(MIME.JSON).json(json);
  }
}
