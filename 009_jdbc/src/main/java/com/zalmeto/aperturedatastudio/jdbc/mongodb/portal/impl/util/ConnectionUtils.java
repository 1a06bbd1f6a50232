package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util;

/**
 * Helpers for JDBC resources used by the console and the configuration UI.
 */
public final class ConnectionUtils {

  private ConnectionUtils() {
  }

  /** Closes the resource, if any, ignoring a failure to close it. */
  public static void closeQuietly(AutoCloseable resource) {
    if (resource == null) {
      return;
    }
    try {
      resource.close();
    } catch (Exception e) {
      // the resource is given up either way
    }
  }
}
