package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

/**
 * How a collation treats trailing spaces. DEFAULT is the SQL standard's PAD SPACE: strings that
 * differ only in trailing spaces compare equal.
 */
public enum Ordering {
  DEFAULT
}
