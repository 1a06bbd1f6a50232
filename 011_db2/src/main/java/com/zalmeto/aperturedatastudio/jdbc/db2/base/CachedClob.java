package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.UtilDebug;

import java.sql.SQLException;

/**
 * Caches the delegate's characters in one array indexed by 1-based clob position. The cached part
 * is one run from cachedStart to cachedEnd inclusive.
 */
public class CachedClob extends ClobWrapper {
	private static String footprint = "$Revision$";

	private char[] chars = null;

	// cachedStart and cachedEnd both refer to indices of chars in the
	// overall text of the Clob.
	private int cachedStart = -1;

	private int cachedEnd = -1;

	public CachedClob(AbstractClob clob, BaseExceptions factory) {
		super(clob, factory);
	}

	@Override
	public int read(char[] chars, int charsOffset, long clobOffset, int numCharsToRead) throws SQLException {
		ensureCached(clobOffset, numCharsToRead);
		System.arraycopy(this.chars, (int) clobOffset, chars, charsOffset, numCharsToRead);
		return numCharsToRead;
	}

	@Override
	public int write(long clobOffset, char[] chars, int charOffset, int numCharsToWrite) throws SQLException {
		// clear the cache, since writing to the underlying clob invalidates the cache
		cachedStart = -1;
		cachedEnd = -1;
		this.chars = null;
		return delegate.write(clobOffset, chars, charOffset, numCharsToWrite);
	}

	protected char[] getCache() {
		return this.chars;
	}

	protected void ensureCached(long clobOffset, int numCharsToRead) throws SQLException {
		UtilDebug.check("clobOffset must be positive", clobOffset > 0);
		UtilDebug.check("numCharsToRead must be non-negative", numCharsToRead >= 0);
		allocate();
		// Requests ending beyond Integer.MAX_VALUE/2 characters are refused with 6066 rather than
		// attempted.
		if (clobOffset + numCharsToRead > Integer.MAX_VALUE/2 ) {
			// i.e., the user is making a request for something we know there's
			// no way we can deal with.
			throw exceptions.create(6066);
		}
		int start = (int) clobOffset;
		// end is exclusive. Offset 5 with 3 characters caches positions 5 to 7.
		int end = (int) (clobOffset + numCharsToRead);
		// A write sets both markers to -1, and either marker at -1 sends the next read here to
		// reload.
		if (cachedStart == -1 || cachedEnd == -1) {
			UtilDebug.check("Invalid Cache State", cachedStart == -1 && cachedEnd == -1);
			int len = end - start;
			if (len > 0) {
				delegate.read(chars, start, start, len);
				cachedStart = start;
				cachedEnd = end - 1;
			}
		} else {
			// check to see if we've got any (needed) data at the front of the
			// cache we need to shift the cache to encompass requested range
			if (start < cachedStart) {
				int numToCache = (cachedStart - (start));
				if (numToCache > 0) {
					// Reads up to cachedStart rather than just the request, so a gap before the
					// old run is filled and the run stays contiguous.
					delegate.read(chars, start, start, numToCache);
					cachedStart = start;
				}
			}
			// now check the end range check to start caching after the last
			// currently cached element
			if (end > cachedEnd) {
				// Fetching starts right after cachedEnd even when start lies further on, which
				// keeps the run contiguous.
				int cacheOffset = cachedEnd + 1;
				int numToCache = (end - cacheOffset);
				if (numToCache > 0) {
					delegate.read(chars, cacheOffset, cacheOffset, numToCache);
					cachedEnd = end - 1;
				}
			}
		}
	}

	private void allocate() throws SQLException {
		if (chars == null) {
			int len;
			try {
				len = (int) length();
			} catch (Exception e) {
				// i.e., the user is making a request for something
				// we know there's no way we can deal with.
				throw exceptions.create(6066);
			}
			// One extra slot because index 0 is never used. A 10-character clob gets 11 slots.
			chars = new char[len + 1];
		}
	}

}
