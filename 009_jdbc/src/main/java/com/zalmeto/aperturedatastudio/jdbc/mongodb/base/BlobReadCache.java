/*
 * Keeps a local copy of bytes read from the wrapped blob so that repeated reads of a range do not
 * go back to it. The cache array is sized from the delegate's length on first use and indexed
 * directly by blob offset. For each request, loadRange widens one contiguous cached window
 * [cacheStart, cacheEnd] to cover it, and readBytes then copies from the array. writeBytes empties
 * the window so that later reads reload from the delegate.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.UtilDebug;

import java.sql.SQLException;

/**
 * Caches bytes read from the chained blob. The cache is allocated on the first read.
 */
public class BlobReadCache extends BlobDelegate {
  private static String footprint = "$Revision$";
  /**
   * Both bounds are inclusive blob offsets, and -1 in both means nothing is cached.
   */
  private int cacheStart = -1; //relative to beginning source blob
  private int cacheEnd = -1; //relative to beginning source blob
  private byte[] cacheBytes = null;

  public BlobReadCache(BlobBase Blob, BaseExceptions exceptions) {
    super(Blob, exceptions);
  }

  @Override
  public int readBytes(byte[] blobBuffer, int bufferOffset, long blobOffset,
                       int numBytesToRead) throws SQLException {
    loadRange(blobOffset, numBytesToRead);
    // Blob offsets double as array indexes, so offset 5 is read from cacheBytes[5]; the count
    // returned is the requested one.
    System.arraycopy(cacheBytes, (int) blobOffset, blobBuffer, bufferOffset, numBytesToRead);
    return numBytesToRead;
  }

  @Override
  public int writeBytes(long blobOffset, byte[] sourceBuffer, int offset,
                        int numBytesToWrite) throws SQLException {
    // Written bytes would leave the window stale, so it is dropped; the array itself is kept and
    // refilled by later reads.
    cacheStart = -1;
    cacheEnd = -1;
    return delegate.writeBytes(blobOffset, sourceBuffer, offset, numBytesToWrite);
  }

  protected byte[] getCacheBytes() {
    return cacheBytes;
  }

  protected void loadRange(long blobOffset, int numBytesToRead) throws SQLException {
    UtilDebug.assertTrue("blobOffset must be positive", blobOffset > 0);
    UtilDebug.assertTrue("numBytesToRead must be non-negative", numBytesToRead >= 0);

    allocateCache();

    // Offsets are held as int array indexes, so a range ending past Integer.MAX_VALUE is refused.
    if (blobOffset + numBytesToRead > Integer.MAX_VALUE) {
      throw exceptions.createException(6066);
    }

    //resolve blobOffset, numBytesToRead into startOffset, endOffset
    int startOffset = (int) blobOffset;
    int endOffset = (int) (blobOffset + numBytesToRead);

    //fill in cacheBytes as needed
    if (cacheStart == -1 || cacheEnd == -1) {
      UtilDebug.assertTrue("Invalid Cache State", cacheStart == -1 && cacheEnd == -1);

      //no bytes currently cached, so take them all
      int numBytesNeedToLoad = endOffset - startOffset;
      if (numBytesNeedToLoad > 0) {
        delegate.readBytes(cacheBytes, startOffset, startOffset, numBytesNeedToLoad);
        cacheStart = startOffset;
        cacheEnd = endOffset - 1;
      }
    } else {
      //some bytes already cached, so fill in gaps
      if (startOffset < cacheStart) {
        //fill start gap
        int gapSize = cacheStart - startOffset;
        if (gapSize > 0) {
          delegate.readBytes(cacheBytes, startOffset, startOffset, gapSize);
          cacheStart = startOffset;
        }
      }
      // Loading up to endOffset keeps the window contiguous even when the request lies beyond it:
      // with 5..9 cached, a read at offset 12 for 3 bytes loads 10..14 and sets cacheEnd to 14.
      if (endOffset > cacheEnd) {
        //fill end gap
        int gapStartOffset = cacheEnd + 1;
        int gapSize = endOffset - gapStartOffset;
        if (gapSize > 0) {
          delegate.readBytes(cacheBytes, gapStartOffset, gapStartOffset, gapSize);
          cacheEnd = endOffset - 1;
        }
      }
    }
  }

  private void allocateCache() throws SQLException {
    if (cacheBytes == null) {
      long tmpLength;
      int length;
      try {
        tmpLength = delegate.getLength();
        length = (int) tmpLength;
      } catch (Exception e) {
        throw exceptions.createException(6066);
      }
      // The extra slot lets index length, the highest offset, fit in the array.
      cacheBytes = new byte[length + 1];
    }
  }
}
