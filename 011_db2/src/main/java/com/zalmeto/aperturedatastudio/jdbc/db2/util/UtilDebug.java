package com.zalmeto.aperturedatastudio.jdbc.db2.util;

/**
 * Internal consistency checks; they are active only when the JVM runs with assertions enabled.
 */
public final class UtilDebug {
  private UtilDebug() {
  }

  /** Checks an assumption that must hold. */
  public static void assertTrue(String message, boolean condition) {
    assert condition : message;
  }

  /** Checks a state that must hold. */
  public static void check(String message, boolean condition) {
    assert condition : message;
  }
}
