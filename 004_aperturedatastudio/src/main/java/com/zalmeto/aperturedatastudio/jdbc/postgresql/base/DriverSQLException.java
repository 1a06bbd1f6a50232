package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * The plain exception of the driver, used in verbose mode and for socket timeouts.
 */
public class DriverSQLException extends SQLException {

  private static final long serialVersionUID = 1L;

  public DriverSQLException(String message) {
    super(message);
  }

  public DriverSQLException(String message, String sqlState) {
    super(message, sqlState);
  }

  public DriverSQLException(String message, String sqlState, int vendorCode) {
    super(message, sqlState, vendorCode);
  }
}
