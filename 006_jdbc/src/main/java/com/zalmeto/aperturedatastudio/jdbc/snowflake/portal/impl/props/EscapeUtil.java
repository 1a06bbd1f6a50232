package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props;

/**
 * Resolves backslash escapes in parsed values: a backslash makes the next character literal, so
 * "a\;b" gives "a;b" and "a\\b" gives "a\b". A trailing lone backslash is kept.
 */
final class EscapeUtil {

  private EscapeUtil() {
  }

  static String unescape(CharSequence value) {
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' && i + 1 < value.length()) {
        c = value.charAt(++i);
      }
      sb.append(c);
    }
    return sb.toString();
  }
}
