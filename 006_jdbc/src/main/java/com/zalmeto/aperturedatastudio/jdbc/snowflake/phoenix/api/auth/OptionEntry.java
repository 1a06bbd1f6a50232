/*
 * Immutable name-value option entry with an optional quoted flag.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

public class OptionEntry {
  private final String key;
  private final String optionValue;
  /**
   * Boxed so that the two-argument constructor can leave it null, meaning unspecified rather than
   * false.
   */
  private final Boolean quoted;

  public OptionEntry(String k, String v) {
    this.key = k;
    this.optionValue = v;
    this.quoted = null;
  }

  public OptionEntry(String k, String v, boolean q) {
    this.key = k;
    this.optionValue = v;
    this.quoted = q;
  }

  String name() {
    return key;
  }

  String value() {
    return optionValue;
  }

  Boolean isQuoted() {
    return quoted;
  }
}
