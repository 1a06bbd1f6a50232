package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers of the tools.
 */
public final class StringUtil {

  private StringUtil() {
  }

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /** count copies of ch; a count below 1 gives "". */
  public static String repeat(int count, char ch) {
    return count <= 0 ? "" : String.valueOf(ch).repeat(count);
  }

  /** Splits on each separator, dropping empty parts, so "a  b" gives [a, b]. */
  public static String[] split(String s, char separator) {
    List<String> parts = new ArrayList<>();
    int start = 0;
    for (int i = 0; i <= s.length(); i++) {
      if (i == s.length() || s.charAt(i) == separator) {
        if (i > start) {
          parts.add(s.substring(start, i));
        }
        start = i + 1;
      }
    }
    return parts.toArray(new String[0]);
  }
}
