package com.zalmeto.aperturedatastudio.jdbcspy.postgresql;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Writes the trace of spied JDBC calls. Option "log" names the target: "System.out" (the default
 * is the DataSource's log writer, else System.out) or a file name ("(file)name" also accepted).
 */
public class SpyLogger {

  protected PrintWriter out = new PrintWriter(System.out, true);

  public void setOptions(Properties options) {
    String log = options.getProperty("log");
    if (log == null || log.equalsIgnoreCase("System.out")) {
      return;
    }
    if (log.startsWith("(file)")) {
      log = log.substring(6);
    }
    try {
      out = new PrintWriter(new java.io.FileWriter(log, true), true);
    } catch (java.io.IOException e) {
      println("Cannot open spy log " + log + ": " + e.getMessage());
    }
  }

  public void println(String line) {
    synchronized (this) {
      out.println("spy>> " + line);
    }
  }

  /** Logs the failure and returns it as an SQLException to be thrown. */
  public SQLException sqlException(Throwable t) {
    println("*** " + t.getClass().getSimpleName() + ": " + t.getMessage());
    return t instanceof SQLException ? (SQLException) t : new SQLException(t.getMessage(), t);
  }
}
