package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util;

/**
 * Quoting of connection string values.
 */
public final class QuoteUtil {

  private QuoteUtil() {
  }

  /**
   * Returns the value unchanged when it holds no separator, quote or surrounding blank; otherwise
   * wraps it in the quote character, doubling any quote character inside.
   */
  public static String quote(String value, char quote) {
    boolean needs = value.isEmpty() || !value.trim().equals(value);
    for (int i = 0; i < value.length() && !needs; i++) {
      char c = value.charAt(i);
      needs = c == ';' || c == '=' || c == '"' || c == '\'' || c == '(' || c == ')' || c == '{' || c == '}';
    }
    if (!needs) {
      return value;
    }
    String q = String.valueOf(quote);
    return q + value.replace(q, q + q) + q;
  }
}
