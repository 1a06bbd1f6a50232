package com.zalmeto.aperturedatastudio.jdbc.db2.util;

/** The version of the running Java platform as a number: 1.8 for Java 8, 17.0 for Java 17. */
public final class JvmVersion {

  private JvmVersion() {
  }

  public static double getVersion() {
    String spec = System.getProperty("java.specification.version", "1.0");
    try {
      return Double.parseDouble(spec);
    } catch (NumberFormatException e) {
      return Runtime.version().feature();
    }
  }
}
