/*
 * Searches a blob by loading its bytes, from the start position to the end, into the CachedBlob
 * cache and passing that array to a search strategy. Single-byte patterns use a separate strategy.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.DefaultSearchStrategy;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.SingleByteSearchStrategy;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.UtilSearchStrategy;

import java.sql.SQLException;

public class SearchableBlob extends CachedBlob {
	private static String footprint = "$Revision$";
	
	private UtilSearchStrategy searchStrategy;

	public SearchableBlob(AbstractBlob blob, BaseExceptions ft) {
		super(blob, ft);
		searchStrategy = new DefaultSearchStrategy();
	}

	@Override
	public long search(byte[] bytes, long blobStartPos) throws SQLException {
		UtilSearchStrategy strategy = searchStrategy;
		if (bytes.length == 1) {
			// A new strategy is made for each single-byte search; the default one is kept for
			// longer patterns.
			strategy = new SingleByteSearchStrategy();
		}
		if (blobStartPos > Integer.MAX_VALUE) {
			// startPos is an int internally
			throw exceptions.create(6068);
		}
		// Caches from blobStartPos to the end: with length 10 and start 4, 10 - 3 = 7 bytes,
		// covering positions 4 to 10. The cache is indexed by 1-based position, so the start is
		// passed to find unchanged.
		ensureCached(blobStartPos, (int) (length() - (blobStartPos - 1)));
		try {
			return strategy.find(getCache(), bytes,
					(int) blobStartPos);
		} catch (DrdaException e) {
			throw exceptions.wrap(e);
		}
	}

	@Override
	public boolean isSeekable() {
		// Reports seekable whatever the delegate says, since search runs on the cache.
		return true;
	}

}
