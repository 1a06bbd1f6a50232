package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.util;

/**
 * Finds a byte pattern in a range of a byte array.
 */
public class ByteSearcher {
	/**
	 * @return the index of the first match within [from, to), or -1
	 */
	public int search(byte[] data, byte[] pattern, int from, int to) throws SearchException {
		if (pattern == null || pattern.length == 0) {
			throw new SearchException("Empty search pattern");
		}
		if (data == null || from < 0 || to > data.length || from > to) {
			throw new SearchException("Search range outside the data");
		}
		outer:
		for (int i = from; i <= to - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
