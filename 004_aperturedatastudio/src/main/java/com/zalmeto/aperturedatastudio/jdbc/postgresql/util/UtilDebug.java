package com.zalmeto.aperturedatastudio.jdbc.postgresql.util;

/**
 * Internal consistency checks; they are active only when the JVM runs with assertions enabled.
 */
public final class UtilDebug {

  private UtilDebug() {
  }

  /** Checks an invariant that must hold. */
  public static void i(String message, boolean condition) {
    assert condition : message;
  }

  /** Checks an assumption that must hold. */
  public static void assertTrue(String message, boolean condition) {
    assert condition : message;
  }
}
