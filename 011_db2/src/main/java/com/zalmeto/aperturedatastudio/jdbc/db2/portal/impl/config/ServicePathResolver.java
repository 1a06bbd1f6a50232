package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;

/**
 * The page the portal serves as its start page for a caller.
 */
final class ServicePathResolver {
  private ServicePathResolver() {
  }

  /** The requested page; else the driver's UI launch path; else "jdbc.html" or, for ODBC callers, "odbc.html". */
  static String resolve(BaseDriver driver, Caller caller, String entityPath) {
    if (entityPath != null) {
      return entityPath;
    }
    String uiLaunchPath = driver.getUILaunchPath();
    if (uiLaunchPath != null) {
      return uiLaunchPath;
    }
    return caller == Caller.ODBC ? "odbc.html" : "jdbc.html";
  }
}
