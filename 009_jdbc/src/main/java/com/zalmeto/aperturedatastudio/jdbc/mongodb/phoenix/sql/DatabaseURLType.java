package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * Prefixes recognised in database URLs.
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
   * Constructor for Enum DatabaseURLType
   *
   * @param value the prefix text
   */
  DatabaseURLType(String value) {
    this.value = value;
  }

  /**
   *
   * Recover this Enum's value by calling its toString() method.
   *
   * @return the prefix text
   */
  @Override
  public String toString() {
    return this.value;
  }

  /**
   *
   * Static method to produce the appropriate enum for this value
   *
   * @param text String containing the value of the enum required
   * @return the DatabaseURLType that has the required value, or null if the value is not known.
   */
  public static DatabaseURLType fromString(String text) {
    // Only an exact, case-sensitive match of the whole prefix text is accepted. "MEM:", "mem:db"
    // and null text all return null.
    for (DatabaseURLType b : DatabaseURLType.values()) {
      if (b.toString().equals(text)) {
        return b;
      }
    }   
    return null;
  }

}
