package com.zalmeto.aperturedatastudio.jdbc.db2.util;

/**
 * Parsing of request and property values.
 */
public final class ParseUtils {
  private ParseUtils() {
  }

  /** "true", "yes", "on" and "1", in any case and with surrounding blanks, are true; anything else is false. */
  public static boolean toBoolean(String value) {
    if (value == null) {
      return false;
    }
    String v = value.trim();
    return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1");
  }
}
