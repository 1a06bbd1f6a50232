package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util;

/**
 * String checks used by the connection string parser.
 */
public final class StringUtils {

  private StringUtils() {
  }

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }
}
