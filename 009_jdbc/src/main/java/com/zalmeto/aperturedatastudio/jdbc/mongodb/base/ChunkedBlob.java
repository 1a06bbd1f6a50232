/*
 * Splits each read and write on the wrapped blob into calls of at most chunkSize bytes, and moves
 * the buffer and blob offsets on by the amount each call reports. Every other operation passes
 * through BlobDelegate, except getMaxSize.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

public class ChunkedBlob extends BlobDelegate {
  private static String footprint = "$Revision$";
  private int chunkSize;

  public ChunkedBlob(int chunkSize, BlobBase Blob, BaseExceptions exceptions) {
    super(Blob, exceptions);
    this.chunkSize = chunkSize;
  }

  @Override
  public int readBytes(byte[] blobBuffer, int bufferOffset, long blobOffset,
                       int numBytesToRead) throws SQLException {
    int maxToRead = numBytesToRead;
    int chunkRead = 0;
    while (maxToRead > 0) {
      //do a chunk read
      int chunkToRead = chunkSize;
      // With numBytesToRead 10 and chunkSize 4, the delegate gets calls for 4, 4 and then 2 bytes.
      if (maxToRead < chunkSize) {
        chunkToRead = maxToRead;
      }
      chunkRead = delegate.readBytes(blobBuffer, bufferOffset, blobOffset, chunkToRead);
      maxToRead -= chunkRead;
      bufferOffset += chunkRead;
      blobOffset += chunkRead;
    }

    // Returns the requested count, not the sum of what the delegate returned.
    return numBytesToRead;
  }

  @Override
  public int writeBytes(long blobOffset, byte[] sourceBuffer, int offset,
                        int numBytesToWrite) throws SQLException {
    int maxToWrite = numBytesToWrite;
    int chunkWritten = 0;
    int sourceOffset = offset;

    while (maxToWrite > 0) {
      //do a chunk write
      int chunkToWrite = chunkSize;
      if (maxToWrite < chunkSize) {
        chunkToWrite = maxToWrite;
      }

      chunkWritten = delegate.writeBytes(blobOffset, sourceBuffer, sourceOffset, chunkToWrite);
      maxToWrite -= chunkWritten;
      sourceOffset += chunkWritten;
      blobOffset += chunkWritten;
    }

    return numBytesToWrite;
  }

  @Override
  public long getMaxSize() {
    // Reports 0 instead of the wrapped blob's maximum.
    return 0;
  }
}
