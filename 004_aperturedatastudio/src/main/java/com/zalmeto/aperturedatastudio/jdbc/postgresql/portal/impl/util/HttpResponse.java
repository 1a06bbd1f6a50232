package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util;

import com.ddtek.portal.api.MIME;
import org.json.JSONObject;

/**
 * The answer of a UI handler: a status, a content type and a body.
 */
public class HttpResponse {

  private int status = 200;
  private MIME mime = MIME.TEXT;
  private String body = "";

  public HttpResponse status(int status) {
    this.status = status;
    return this;
  }

  public HttpResponse mime(MIME mime) {
    this.mime = mime;
    return this;
  }

  public HttpResponse text(String body) {
    this.body = body;
    return this;
  }

  public HttpResponse json(JSONObject body) {
    this.body = body.toString();
    return this;
  }

  public String getBody() {
    return body;
  }
}
