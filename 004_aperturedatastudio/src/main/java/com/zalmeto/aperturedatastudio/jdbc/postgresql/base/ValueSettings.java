package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

/**
 * How values are converted; DEFAULT keeps Java's own conversions.
 */
public final class ValueSettings {

  public static final ValueSettings DEFAULT = new ValueSettings();

  private ValueSettings() {
  }
}
