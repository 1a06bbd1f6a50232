package com.zalmeto.aperturedatastudio.jdbc.postgresql.util;

/**
 * Boolean text helpers.
 */
public final class BooleanUtils {

  private BooleanUtils() {
  }

  /** "true", "yes", "on" and "1" are true in any letter case; anything else is false. */
  public static boolean parseBoolean(String value) {
    if (value == null) {
      return false;
    }
    String v = value.trim();
    return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1");
  }

  /** The text as a character sequence, to be appended from contentStart on. */
  public static CharSequence sequenceOf(String text) {
    return text;
  }

  /** The index of the first character of text that is not white space; its length if none. */
  public static int contentStart(String text) {
    int i = 0;
    while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
      i++;
    }
    return i;
  }
}
