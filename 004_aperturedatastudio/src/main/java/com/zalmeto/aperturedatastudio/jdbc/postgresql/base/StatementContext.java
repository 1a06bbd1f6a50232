package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.util.Properties;

/**
 * The settings of a statement that its SQL is parsed and run with.
 */
public class StatementContext {
  /** JDBC escapes ({fn ...}, {d ...}) are rewritten; also ParsedQuery's simple mode. */
  public boolean escapeProcessing = true;
  /** Given to ParsedQuery as its cached flag. */
  public boolean nativeSql;
  /** Given to ParsedQuery as its literal flag. */
  public boolean parameterMarkers = true;
  public BaseExceptions exceptions;
  public Properties properties = new Properties();
}
