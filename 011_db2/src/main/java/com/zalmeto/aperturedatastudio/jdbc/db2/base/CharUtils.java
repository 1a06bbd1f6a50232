package com.zalmeto.aperturedatastudio.jdbc.db2.base;

/**
 * Character classes of SQL text.
 */
final class CharUtils {
  private CharUtils() {
  }

  static boolean isWhiteSpace(char c) {
    return Character.isWhitespace(c);
  }

  /** A letter, '_', '@', '#' or '$' may start an SQL identifier. */
  static boolean isIdentifierStart(char c) {
    return Character.isLetter(c) || c == '_' || c == '@' || c == '#' || c == '$';
  }
}
