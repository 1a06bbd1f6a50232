package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.props;

/**
 * The kind of value a connection keyword takes: SECRET values are held as char[], STRING values as
 * String, the others as given.
 */
public enum KeywordType {
  STRING,
  SECRET,
  INTEGER,
  BOOLEAN
}
