package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.UtilDebug;

import java.sql.SQLException;

/**
 * The BlobBase can be subclassed to provide specific functionality.
 */
public abstract class BlobBase {
  protected BaseExceptions exceptions;

  public BlobBase(BaseExceptions exceptions) {
    UtilDebug.assertTrue("Must supply an exception generator", exceptions != null);
    this.exceptions = exceptions;
  }

  public boolean isInMemory() {
    return false;
  }

  /** Whether readBytes may start at any offset. */
  public boolean isSeekable() {
    return true;
  }

  public abstract int readBytes(byte[] blobBuffer, int bufferOffset, long blobOffset, int numBytesToRead) throws SQLException;

  public abstract int writeBytes(long blobOffset, byte[] sourceBuffer, int sourceBufferOffset, int numBytesToWrite) throws SQLException;

  public abstract void truncate(long length) throws SQLException;

  public abstract long getLength() throws SQLException;

  /* Not supported unless a subclass overrides it. */
  public long findPattern(byte[] pattern, long startPos) throws SQLException {
    throw exceptions.createException(6003);
  }

  public abstract void close() throws SQLException;

  public long getMaxSize() {
    return 0;
  }
}
