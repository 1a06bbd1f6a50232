package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.UtilDebug;

import java.sql.SQLException;

/**
 * The storage behind a character large object, subclassed for each place a clob's characters are
 * kept. Positions are 1-based, as in java.sql.Clob.
 */
public abstract class BaseClob {
  protected BaseExceptions exceptions;

  public BaseClob(BaseExceptions exceptions) {
    // Subclasses use exceptions to create every error, so it must be supplied.
    UtilDebug.assertTrue("Must supply an exception generator", exceptions != null);
    this.exceptions = exceptions;
  }

  /**
   * Copies up to count characters from clob position position into buffer at offset; returns the
   * number copied, 0 at the end of the clob.
   */
  public abstract int getChars(char[] buffer, int offset, long position, int count) throws SQLException;

  /**
   * Writes count characters of source from sourceOffset at clob position position, extending the
   * clob as needed; returns the number written.
   */
  public abstract int setChars(long position, char[] source, int sourceOffset, int count) throws SQLException;

  public abstract long getLength() throws SQLException;

  /** Cuts the clob to its first length characters. */
  public abstract void truncate(long length) throws SQLException;

  public abstract void close() throws SQLException;
}
