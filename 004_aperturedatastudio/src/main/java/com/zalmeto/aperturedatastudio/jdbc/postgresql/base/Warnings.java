package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.sql.SQLWarning;

/**
 * The warnings of a statement: server notices and the driver's own.
 */
public class Warnings {

  private final BaseExceptions exceptions;
  private SQLWarning first;

  public Warnings(BaseExceptions exceptions) {
    this.exceptions = exceptions;
  }

  public void add(SQLWarning warning) {
    if (first == null) {
      first = warning;
    } else {
      first.setNextWarning(warning);
    }
  }

  /** Adds the driver message of the code as a warning. */
  public void addWarning(int code) {
    add(new SQLWarning(exceptions.getMessage(code), "01000", code));
  }

  public SQLWarning getWarnings() {
    return first;
  }
}
