/*
 * Splits each readChars and writeChars call on the wrapped clob into calls of at most chunkSize
 * chars, and moves the buffer and clob offsets on by the amount each call reports. Other
 * operations pass through ClobDelegate, apart from getMaxSize, which reports 0.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

public class ChunkedClob extends ClobDelegate {
  private static String footprint = "$Revision$";
  private int chunkSize;

  public ChunkedClob(int chunkSize, ClobBase Clob, BaseExceptions exceptions) {
    super(Clob, exceptions);
    this.chunkSize = chunkSize;
  }

  @Override
  public int readChars(char[] clobBuffer, int bufferOffset, long clobOffset,
                       int numCharsToRead) throws SQLException {
    int maxToRead = numCharsToRead;
    int chunkRead = 0;
    while (maxToRead > 0) {
      //do a chunk read
      int chunkToRead = chunkSize;
      if (maxToRead < chunkSize) {
        chunkToRead = maxToRead;
      }
      chunkRead = delegate.readChars(clobBuffer, bufferOffset, clobOffset, chunkToRead);
      maxToRead -= chunkRead;
      bufferOffset += chunkRead;
      clobOffset += chunkRead;
    }

    return numCharsToRead;
  }

  @Override
  public int writeChars(long clobOffset, char[] sourceBuffer, int offset,
                        int numCharsToWrite) throws SQLException {
    int maxToWrite = numCharsToWrite;
    int chunkWritten = 0;
    int sourceOffset = offset;
    //do a chunk write
    int chunkToWrite = chunkSize;
    while (maxToWrite > 0) {
      if (maxToWrite < chunkSize) {
        chunkToWrite = maxToWrite;
      }

      chunkWritten = delegate.writeChars(clobOffset, sourceBuffer, sourceOffset, chunkToWrite);
      maxToWrite -= chunkWritten;
      sourceOffset += chunkWritten;
      clobOffset += chunkWritten;
    }

    // The requested count is returned whatever the delegate reported.
    return numCharsToWrite;
  }

  @Override
  public long getMaxSize() {
    return 0;
  }
}
