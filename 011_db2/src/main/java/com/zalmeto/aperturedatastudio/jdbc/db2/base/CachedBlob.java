package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.UtilDebug;

import java.sql.SQLException;

/**
 * Caches the delegate's bytes in one array indexed directly by 1-based blob position, so later
 * reads fetch only the bytes not yet held. The cached part is always one contiguous run from
 * cachedStart to cachedEnd inclusive.
 */
public class CachedBlob extends DelegatingBlob {
	
	private static String footprint = "$Revision$";
	
	private byte[] cache = null;
	private int cachedStart = -1;
	private int cachedEnd = -1;

	public CachedBlob(AbstractBlob blob, BaseExceptions factory) {
		super(blob, factory);
	}
	
	@Override
	public int read(byte[] bytes, int bytesOffset, long blobOffset,
			int numBytesToRead) throws SQLException {
		ensureCached(blobOffset, numBytesToRead);
		// The cache index equals the blob position, so blobOffset is used unchanged as the source
		// index.
		System.arraycopy(cache, (int)blobOffset, bytes, bytesOffset, numBytesToRead);
		return numBytesToRead;
	}

	@Override
	public int write(long blobOffset, byte[] bytes, int bytesOffset,
			int numBytesToWrite) throws SQLException {
		// clear the cache, since writing to the underlying blob invalidates the
		// cache
		cache = null;
		cachedStart = -1;
		cachedEnd = -1;
		return delegate.write(blobOffset, bytes, bytesOffset, numBytesToWrite);
	}

	protected byte[] getCache() {
		return cache;
	}
	
	protected void ensureCached(long blobOffset, int numBytesToRead)
			throws SQLException {
		UtilDebug.check("blobOffset must be positive", blobOffset > 0);
		UtilDebug.check("numBytesToRead must be non-negative", numBytesToRead >= 0);
		allocate();
		// the cache is indexed by int
		if (blobOffset + numBytesToRead > Integer.MAX_VALUE) {
			// i.e., the user is making a request for something we know there's
			// no way we can deal with.
			throw exceptions.create(6066);
		}
		int start = (int) blobOffset;
		// end is exclusive. Offset 5 with 3 bytes gives start 5 and end 8, and positions 5 to 7
		// are cached.
		int end = (int) (blobOffset + numBytesToRead);
		// A write sets both markers to -1, and either marker at -1 sends the next read down
		// this reload path.
		if (cachedStart == -1 || cachedEnd == -1) {
			UtilDebug.check("Invalid Cache State",
					cachedStart == -1 && cachedEnd == -1);
			int len = end - start;
			if (len > 0) {
				delegate.read(cache, start, start, len);
				cachedStart = start;
				cachedEnd = end - 1;
			}
		} else {
			// check to see if we've got any (needed) data at the front of the
			// cache we need to shift the cache to encompass requested range
			if (start < cachedStart) { 
				int numToCache = (cachedStart - (start));
				if (numToCache > 0) {
					// Reads everything up to cachedStart, not just the requested range, so any gap
					// before the old run is filled and the run stays contiguous.
					delegate.read(cache, start, start, numToCache);
					cachedStart = start;
				}
			}
			// now check the end range check to start caching after the last currently
			// cached element
			if (end > cachedEnd) {
				// Fetching starts right after cachedEnd even when start lies further on, which
				// keeps the run contiguous.
				int cacheOffset = cachedEnd + 1;
				int numToCache = (end - cacheOffset);
				if (numToCache > 0) {
					delegate.read(cache, cacheOffset, cacheOffset, numToCache);
					cachedEnd = end - 1;
				}
			}
		}
	}

	private void allocate() throws SQLException {
		if (cache == null) {
			int len;
			try {
				len = (int) delegate.length();
			} catch (Exception e) {
				// i.e., the user is making a request for something we know there's
				// no way we can deal with.
				throw exceptions.create(6066);
			}
			// One extra slot because index 0 is never used. A 10-byte blob gets an 11-byte array
			// holding positions 1 to 10.
			cache = new byte[len + 1];
		}
	}
}
