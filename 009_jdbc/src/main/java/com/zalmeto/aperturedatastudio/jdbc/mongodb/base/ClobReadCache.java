package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.UtilDebug;

import java.sql.SQLException;

/**
 * Caches chars read from the chained clob. The cache is allocated on the first read.
 */
public class ClobReadCache extends ClobDelegate {
  private static String footprint = "$Revision$";
  /**
   * Inclusive bounds of the cached span, indexed by clob offset; -1 in both means nothing is
   * cached yet.
   */
  private int cacheStart = -1; //relative to beginning source clob
  private int cacheEnd = -1; //relative to beginning source clob
  private char[] cacheChars = null;

  public ClobReadCache(ClobBase Clob, BaseExceptions exceptions) {
    super(Clob, exceptions);
  }

  @Override
  public int readChars(char[] clobBuffer, int bufferOffset, long clobOffset,
                       int numCharsToRead) throws SQLException {
    // The cache array is indexed by clob offset itself, so the copy starts at cache index
    // clobOffset.
    loadRange(clobOffset, numCharsToRead);
    System.arraycopy(cacheChars, (int) clobOffset, clobBuffer, bufferOffset, numCharsToRead);
    return numCharsToRead;
  }

  @Override
  public int writeChars(long clobOffset, char[] sourceBuffer, int sourceBufferOffset,
                        int numCharsToWrite) throws SQLException {
    // Both cache bounds are reset here.
    cacheStart = -1;
    cacheEnd = -1;

    return delegate.writeChars(clobOffset, sourceBuffer, sourceBufferOffset, numCharsToWrite);
  }

  protected char[] getCacheChars() {
    return cacheChars;
  }

  protected void loadRange(long clobOffset, int numCharsToRead) throws SQLException {
    UtilDebug.assertTrue("clobOffset must be positive", clobOffset > 0);
    UtilDebug.assertTrue("numCharsToRead must be non-negative", numCharsToRead >= 0);

    allocateCache();

    // A range ending beyond Integer.MAX_VALUE / 2 is rejected before the offsets are narrowed to
    // int.
    if (clobOffset + numCharsToRead > Integer.MAX_VALUE / 2) {
      throw exceptions.createException(6066);
    }

    //resolve clobOffset, numCharsToRead into startOffset, endOffset
    int startOffset = (int) clobOffset;
    // endOffset is exclusive. For example, offset 3 and 4 chars gives 3..7, recorded as cacheStart
    // 3 and cacheEnd 6.
    int endOffset = (int) (clobOffset + numCharsToRead);

    //fill in cacheChars as needed
    if (cacheStart == -1 || cacheEnd == -1) {
      UtilDebug.assertTrue("Invalid Cache State", cacheStart == -1 && cacheEnd == -1);

      //no chars currently cached, so take them all
      int numCharsNeedToLoad = endOffset - startOffset;
      if (numCharsNeedToLoad > 0) {
        delegate.readChars(cacheChars, startOffset, startOffset, numCharsNeedToLoad);
        cacheStart = startOffset;
        cacheEnd = endOffset - 1;
      }
    } else {
      //some chars already cached, so fill in gaps
      if (startOffset < cacheStart) {
        //fill start gap
        int gapSize = cacheStart - startOffset;
        if (gapSize > 0) {
          // The read runs up to cacheStart, even past the requested end, so the cached span stays
          // contiguous.
          delegate.readChars(cacheChars, startOffset, startOffset, gapSize);
          cacheStart = startOffset;
        }
      }
      if (endOffset > cacheEnd) {
        //fill end gap
        int gapStartOffset = cacheEnd + 1;
        int gapSize = endOffset - gapStartOffset;
        if (gapSize > 0) {
          delegate.readChars(cacheChars, gapStartOffset, gapStartOffset, gapSize);
          cacheEnd = endOffset - 1;
        }
      }
    }
  }

  /**
   * Allocated only once, sized from this object's getLength() at first use.
   */
  private void allocateCache() throws SQLException {
    if (cacheChars == null) {
      long tmpLength;
      int length;
      try {
        tmpLength = getLength();
        length = (int) tmpLength;
      } catch (Exception e) {
        throw exceptions.createException(6066);
      }
      // One slot larger than the length because indexes are clob offsets. For example, length 10
      // gives 11 slots, with 1..10 in use.
      cacheChars = new char[length + 1];
    }
  }
}
