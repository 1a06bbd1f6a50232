package com.zalmeto.aperturedatastudio.jdbc.greenplum.base;

import com.zalmeto.aperturedatastudio.jdbc.greenplum.util.DriverException;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Makes the driver's SQLExceptions from numbered messages of the messages bundle.
 */
public class BaseExceptions {
  private static final String GENERAL_STATE = "HY000";
  private final ResourceBundle messages = ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc.greenplum.base.messages");

  public String getMessage(int number, String... args) {
    try {
      return "[" + number + "] " + new MessageFormat(messages.getString(Integer.toString(number))).format(args);
    } catch (MissingResourceException e) {
      return "[" + number + "] " + String.join(", ", args);
    }
  }

  public SQLException createDetailedException(int number, String[] args, String sqlState, int vendorCode, Throwable cause) {
    return new SQLException(getMessage(number, args), sqlState, vendorCode, cause);
  }

  public SQLException createExceptionWithCause(int number, String[] args, String sqlState, int vendorCode, Throwable cause) {
    return createDetailedException(number, args, sqlState, vendorCode, cause);
  }

  public SQLException createException(int number, String[] args, String sqlState, int vendorCode) {
    return createDetailedException(number, args, sqlState, vendorCode, null);
  }

  public SQLException createException(int number, String[] args) {
    return createException(number, args, GENERAL_STATE, 0);
  }

  public SQLException createSimpleException(int number) {
    return createException(number, new String[0]);
  }

  public SQLException fromDriverException(DriverException e) {
    return wrap(e, GENERAL_STATE);
  }

  public SQLException wrap(DriverException e, String sqlState) {
    return createDetailedException(e.getMessageNumber(), new String[]{e.getMessage()}, sqlState, 0, e.getCause());
  }
}
