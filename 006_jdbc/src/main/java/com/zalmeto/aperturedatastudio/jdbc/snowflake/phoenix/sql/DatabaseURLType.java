package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * URL prefixes. Each constant's string form is the exact prefix text.
 */
public enum DatabaseURLType {

  S_DOT("."),
  S_MEM("mem:"),
  S_FILE("file:"),
  S_RES("res:"),
  S_JDBC("jdbc:"),
  S_ALIAS("alias:"),
  S_HSQL("hsql://"),
  S_HSQLS("hsqls://"),
  S_HTTP("http://"),
  S_HTTPS("https://");

  private final String value;

  /**
   * Constructor that sets the value string in enum type
   *
   * @param value the string value of the URL prefix
   */
  DatabaseURLType(String value) {
    this.value = value;
  }

  /**
   * Gets the string of the enum type
   *
   * @return the string value of the enum type
   */
  @Override
  public String toString() {
    return value;
  }

  /**
   * This method finds the corresponding enum type for a string
   *
   * @return the enum type of the string, or null if none matches
   */
  public static DatabaseURLType fromValue(String value) {
    // Matching is exact and case-sensitive against the whole string. "mem:" returns S_MEM, but
    // "mem:db" and "MEM:" return null.
    for (DatabaseURLType c : DatabaseURLType.values()) {
      if (c.toString().equals(value)) {
        return c;
      }
    }
    return null;
  }
}
