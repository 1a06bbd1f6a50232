/*
 * Defines the char-level operations a clob backend must supply: read, write, truncate, length and
 * close. It also gives defaults a subclass may override: updatable, not in memory, no search, and
 * a maximum size of 0. Each instance holds the BaseExceptions object it uses to build its
 * SQLExceptions.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.UtilDebug;

import java.sql.SQLException;

/**
 * The ClobBase can be subclassed to provide specific functionality.
 */
public abstract class ClobBase {
  private static String footprint = "$Revision$";
  protected BaseExceptions exceptions;

  public ClobBase(BaseExceptions exceptions) {
    UtilDebug.assertTrue("Must supply an exception generator", exceptions != null);
    this.exceptions = exceptions;
  }

  public boolean isUpdatable() {
    return true;
  }

  public boolean isInMemory() {
    return false;
  }

  public abstract int readChars(char[] clobBuffer, int bufferOffset, long clobOffset, int numCharsToRead) throws SQLException;

  public abstract int writeChars(long clobOffset, char[] sourceBuffer, int sourceBufferOffset, int numCharsToWrite) throws SQLException;

  public abstract void truncate(long length) throws SQLException;

  public abstract long getLength() throws SQLException;

  /* Not supported unless a subclass overrides it. */
  public long findPosition(String pattern, long startPos) throws SQLException {
    // A subclass without its own search gets the exception built for code 6003.
    throw exceptions.createException(6003);
  }

  public abstract void close() throws SQLException;

  public long getMaxSize() {
    return 0;
  }
}
