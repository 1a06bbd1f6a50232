/*
 * Wraps another BlobBase and forwards each overridden operation to it unchanged, so a subclass can
 * override only the calls it wants to change and inherit plain pass-through for the rest. The
 * wrapped blob is fixed at construction and kept in the protected delegate field, which subclasses
 * call directly. Because the delegate may itself be a BlobDelegate, layers can be stacked.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.UtilDebug;

import java.sql.SQLException;

/**
 * Extend this class in order to easily build capability on top of the base Blob.
 */
public class BlobDelegate extends BlobBase {
  private static String footprint = "$Revision$";

  /**
   * Subclasses call this for any work they do not handle themselves; it is set once, and a debug
   * assertion in the constructor checks that it is not null.
   */
  protected BlobBase delegate;

  public BlobDelegate(BlobBase Blob, BaseExceptions exceptions) {
    super(exceptions);
    UtilDebug.assertTrue("Must supply the Blob to chain to", Blob != null);
    this.delegate = Blob;
  }

  @Override
  public long getLength() throws SQLException {
    return delegate.getLength();
  }

  @Override
  public int readBytes(byte[] blobBuffer, int bufferOffset, long blobOffset,
                       int numBytesToRead) throws SQLException {
    return delegate.readBytes(blobBuffer, bufferOffset, blobOffset, numBytesToRead);
  }

  @Override
  public int writeBytes(long blobOffset, byte[] sourceBuffer, int sourceBufferOffset,
                        int numBytesToWrite) throws SQLException {
    return delegate.writeBytes(blobOffset, sourceBuffer, sourceBufferOffset, numBytesToWrite);
  }

  @Override
  public void truncate(long length) throws SQLException {
    delegate.truncate(length);
  }

  @Override
  public void close() throws SQLException {
    delegate.close();
  }

  @Override
  public boolean isInMemory() {
    return delegate.isInMemory();
  }

  @Override
  public long findPattern(byte[] pattern, long startPos) throws SQLException {
    return delegate.findPattern(pattern, startPos);
  }

  @Override
  public long getMaxSize() {
    return delegate.getMaxSize();
  }

  BlobBase getDelegate() {
    return delegate;
  }

  @Override
  public boolean isSeekable(){
  	 return delegate.isSeekable();
   }
}
