package com.zalmeto.aperturedatastudio.jdbc.postgresql.util.logging;

import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * The logging state of one connection.
 */
public class LoggingContext extends LogRecordBuilder {

  public LoggingContext(Logger logger) {
    super(logger);
  }

  public LogRecordBuilder getRecordBuilder() {
    return this;
  }

  /** Connection failures (SQLSTATE class 08) and internal errors (XX) call for a dump. */
  public boolean shouldDump(SQLException e) {
    String state = e.getSQLState();
    return state != null && (state.startsWith("08") || state.startsWith("XX"));
  }
}
