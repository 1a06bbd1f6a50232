package com.zalmeto.aperturedatastudio.jdbc.postgresql.util;

/**
 * Text written piece by piece.
 */
public class UtilStringStream {

  private final StringBuilder text = new StringBuilder();

  public void append(String s) {
    text.append(s);
  }

  @Override
  public String toString() {
    return text.toString();
  }
}
