package com.zalmeto.aperturedatastudio.jdbc.postgresql.util;

/**
 * Boolean text helpers.
 */
public final class BooleanUtils {

  private BooleanUtils() {
  }

  /** "true", "yes", "on" and "1" are true in any letter case; anything else is false. */
  public static boolean parseBoolean(String value) {
    if (value == null) {
      return false;
    }
    String v = value.trim();
    return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1");
  }
}
