package com.zalmeto.aperturedatastudio.jdbc.postgresql.util;

/**
 * Supplies the prefixes that every driver message starts with.
 */
public abstract class UtilLocalMessages {

  public abstract String getProductPrefix();

  public abstract String getDriverPrefix(String driverName);

  public abstract String wrapInBrackets(String data);
}
