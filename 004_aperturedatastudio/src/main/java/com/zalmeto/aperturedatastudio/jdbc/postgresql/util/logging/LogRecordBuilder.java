package com.zalmeto.aperturedatastudio.jdbc.postgresql.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds one structured log line and writes it to a logger at CONFIG level.
 */
public class LogRecordBuilder {

  private final Logger logger;
  private StringBuilder line;
  private Throwable thrown;

  public LogRecordBuilder(Logger logger) {
    this.logger = logger;
  }

  public Logger getLogger() {
    return logger;
  }

  public boolean isLoggable(Level level) {
    return logger.isLoggable(level);
  }

  public LogRecordBuilder begin(String title) {
    line = new StringBuilder(title);
    thrown = null;
    return this;
  }

  public LogRecordBuilder addString(String name, String value) {
    line.append(' ').append(name).append("=\"").append(value).append('"');
    return this;
  }

  public LogRecordBuilder addValue(String name, int value) {
    line.append(' ').append(name).append('=').append(value);
    return this;
  }

  /** With withTrace the stack trace is logged too, otherwise only the message. */
  public LogRecordBuilder addThrowable(Throwable t, boolean withTrace) {
    if (withTrace) {
      thrown = t;
    } else {
      addString("message", t.getMessage());
    }
    return this;
  }

  public void logFrom(String source) {
    int dot = source.lastIndexOf('.');
    logger.logp(Level.CONFIG, dot < 0 ? source : source.substring(0, dot), dot < 0 ? null : source.substring(dot + 1), line.toString(), thrown);
  }
}
