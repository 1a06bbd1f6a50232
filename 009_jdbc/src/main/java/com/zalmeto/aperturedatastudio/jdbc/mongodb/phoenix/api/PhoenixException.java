/*
 * Carries a SQL state, a detail text and a numeric code alongside the message and cause kept by
 * PortalException. The four-argument constructor sets all three; the others leave them null, null
 * and zero.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.ddtek.portal.errors.PortalException;

public class PhoenixException extends PortalException {

  private static final long serialVersionUID = 6777296358053388657L;

  protected String sqlState = null;
  protected String detail = null;
  protected int code = 0;

  /**
   * Passes a null message to PortalException; the detail text is kept only in its own field.
   */
  protected PhoenixException(Throwable cause, String sqlState, String detail, int errorCode) {
    super(null, cause);
    this.sqlState = sqlState;
    this.detail = detail;
    this.code = errorCode;
  }

  protected PhoenixException() {
    super(null, null);
  }

  protected PhoenixException(String message, Throwable cause) {
    super(message, cause);
  }

  protected PhoenixException(String message) {
    super(message, null);
  }

  protected PhoenixException(Throwable cause) {
    super(null, cause);
  }

  public final String getDetail() {
    return detail;
  }

  public final void setDetail(String detail) {
    this.detail = detail;
  }

  public final int getCode() {
    return code;
  }
}
