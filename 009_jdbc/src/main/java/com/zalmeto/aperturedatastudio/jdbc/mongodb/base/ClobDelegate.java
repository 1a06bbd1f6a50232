package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.UtilDebug;

import java.sql.SQLException;

/**
 * Extend this class in order to easily build capability on top of the base Clob.
 */
public class ClobDelegate extends ClobBase {

  protected ClobBase delegate;

  public ClobDelegate(ClobBase Clob, BaseExceptions exceptions) {
    super(exceptions);
    UtilDebug.assertTrue("Must supply the Clob to chain to", Clob != null);
    this.delegate = Clob;
  }

  @Override
  public boolean isUpdatable() {
    return delegate.isUpdatable();
  }

  @Override
  public boolean isInMemory() {
    return delegate.isInMemory();
  }

  @Override
  public int readChars(char[] clobBuffer, int bufferOffset, long clobOffset, int numCharsToRead) throws SQLException {
    return delegate.readChars(clobBuffer, bufferOffset, clobOffset, numCharsToRead);
  }

  @Override
  public int writeChars(long clobOffset, char[] sourceBuffer, int sourceBufferOffset, int numCharsToWrite) throws SQLException {
    return delegate.writeChars(clobOffset, sourceBuffer, sourceBufferOffset, numCharsToWrite);
  }

  @Override
  public void truncate(long length) throws SQLException {
    delegate.truncate(length);
  }

  @Override
  public long getLength() throws SQLException {
    return delegate.getLength();
  }

  @Override
  public long findPosition(String pattern, long startPos) throws SQLException {
    return delegate.findPosition(pattern, startPos);
  }

  @Override
  public void close() throws SQLException {
    delegate.close();
  }

  @Override
  public long getMaxSize() {
    return delegate.getMaxSize();
  }

  ClobBase getDelegate() {
    return delegate;
  }
}
