package com.zalmeto.aperturedatastudio.jdbc.db2.base;

/** The text of a floating-point value sent as character data, as Double.toString gives it. */
public final class DoubleFormatter {

  private DoubleFormatter() {
  }

  /** The text of value, built in buffer when it fits (a buffer of 32 chars fits any double). */
  public static String format(double value, char[] buffer) {
    String text = Double.toString(value);
    if (buffer == null || buffer.length < text.length()) {
      return text;
    }
    text.getChars(0, text.length(), buffer, 0);
    return new String(buffer, 0, text.length());
  }
}
