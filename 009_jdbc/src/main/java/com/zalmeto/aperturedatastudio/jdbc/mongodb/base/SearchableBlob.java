/*
 * Adds byte-pattern search on top of the read cache. findPattern loads the wrapped blob from
 * startPos to its end into the cache, then runs a search strategy over the whole cache array,
 * passing startPos as the starting point. Reads and writes behave as in BlobReadCache.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.PatternSearchStrategy;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.SingleByteSearchStrategy;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.UtilSearchStrategy;

import java.sql.SQLException;

public class SearchableBlob extends BlobReadCache {
  private static String footprint = "$Revision$";
  private UtilSearchStrategy strategy = new PatternSearchStrategy();

  public SearchableBlob(BlobBase Blob, BaseExceptions exceptions) {
    super(Blob, exceptions);
  }

  @Override
  public long findPattern(byte[] pattern, long startPos) throws SQLException {
    UtilSearchStrategy srch;
    // A one-byte pattern gets a new SingleByteSearchStrategy; longer patterns share the instance
    // held in strategy.
    if (pattern.length == 1) {
      srch = new SingleByteSearchStrategy();
    } else {
      srch = strategy;
    }

    if (startPos > Integer.MAX_VALUE) {
      throw exceptions.createException(6068);
    }

    //load the appropriate chunk
    long blobLength = getLength();
    // The range covers startPos through the last byte: a length of 100 and a startPos of 11 give
    // 90 bytes, cached at indexes 11 to 100.
    int chunkSize = (int) (blobLength - (startPos - 1));
    loadRange(startPos, chunkSize);

    long index;
    try {
      //search within chunk
      index = srch.search(getCacheBytes(), pattern, (int) startPos);
    } catch (LoadException e) {
      throw exceptions.wrapException(e);
    }

    return index;
  }

  @Override
  public boolean isInMemory() {
    return true;
  }

}
