package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;

/** Converts JSONObject instances into HTTP 200 JSON responses. */
public class JsonHandler {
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
  JsonHandler(final BaseDriver driver, final Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  /**
   * Wraps a JSON object in an HTTP 200 response.
   *
   * @param json the JSON content
   * @return A ResponseBuilder with the JSON serialized as an HTTP response.
   */
  ResponseBuilder toJsonResponse(JSONObject json) {
    return new ResponseBuilder().mimeType(MIME.JSON).jsonBody(json).status(200);
  }
}
