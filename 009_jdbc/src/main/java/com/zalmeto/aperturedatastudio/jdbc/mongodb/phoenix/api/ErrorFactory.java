/*
 * Turns SQL, load and I/O failures into PhoenixException values, logging at CONFIG through the
 * current session's LogBuilder when a session exists.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;

public class ErrorFactory
{
  public static PhoenixException error(int code, Object[] args)
  {
    return ExceptionFactory.error(null, code, 0, args);
  }




  /**
   * Null when SqlSession.current() gives no session, so each logging step below checks for null
   * first.
   */
  public static LogBuilder getLogBuilder()
  {
    SqlSession session = SqlSession.current();
    return session == null ? null : session.getLogBuilder();
  }


  public static PhoenixException fromSqlException(SQLException sqlException)
  {
    LogBuilder logBuilder = getLogBuilder();
    if (logBuilder != null)
      if (logBuilder.isLoggable(Level.CONFIG))
        logBuilder.log(Level.CONFIG, "persist", sqlException);
    // The message is the exception's toString, so it starts with the exception's class name; the
    // SQL state and code are kept.
    return createException(sqlException.toString(), sqlException.getSQLState(), sqlException.getErrorCode());
  }


  public static PhoenixException fromLoadException(LoadException loadException)
  {
    // Load failures always get SQL state HY000 and keep the loader's own code.
    return createException(loadException.getMessage(), "HY000", loadException.getCode());
  }


  public static PhoenixException createException(
      String message,
      String sqlState,
      int sqlCode)
  {
    LogBuilder logBuilder = getLogBuilder();
    if (logBuilder != null)
      if (logBuilder.isLoggable(Level.CONFIG))
        logBuilder.log(Level.CONFIG, "PhoenixException: " + message);
    // A negative code is made positive, e.g. -942 becomes 942; the state and message pass through
    // unchanged.
    return new SqlException(null, message, sqlState, sqlCode < 0 ? -sqlCode : sqlCode);
  }


  public static PhoenixException ioFailure(IOException ex, String scope)
  {
    // The error is thrown here, so a call to this method never returns normally.
    throw ExceptionFactory.error(ex, 452, 26, new Object[]{ex.toString(), scope});
  }
}
