/*
 * Finds the first index at or after a start position where a byte or char pattern occurs. It
 * compares from the pattern's last element backwards and, on a mismatch, advances by the larger of
 * a bad-character shift and the count of elements compared. Each call builds a fresh skip table,
 * so the instance keeps no search state between calls.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

public class BoyerMooreSearch implements UtilSearchStrategy {
	
	private static String footprint = "$Revision$";
	
	@Override
	public int findBytes(byte[] datasource, byte[] search, int startPos) throws ConverterException {
		return searchBytes(datasource, search, startPos, datasource.length - 1);
	}
	
	public int searchBytes(byte[] datasource, byte[] search,  int startPos, int lastPos) throws ConverterException {
		
		int[] linearSkip = new int[1 << 8];		// Bytes have same range 0-255 as unsigned bytes
		
		//are we going to read past end of datasource
		int lastReadPos = lastPos;
		if (datasource.length - 1 < lastPos) {
			lastReadPos = datasource.length - 1;
		}
		
		// No room for the pattern before the clamped end means no match; e.g. start 8 with a
		// 3-byte pattern and last index 9 gives 10 > 9, so -1.
		if (startPos + search.length - 1 > lastReadPos) {
			return -1;
		}
		
		buildByteSkipTable(linearSkip, search);
		int pos = startPos + search.length - 1;
		for (int i = search.length - 1; i >= 0; i--) {
			while (datasource[pos] != search[i]) {
				int linSkip = linearSkip[byteIndex(datasource[pos])];
				int matchedLen = (search.length - i);
				// The shift is at least one, so pos strictly grows and the loop ends once it
				// passes lastReadPos.
				int skip = linSkip > matchedLen ? linSkip : matchedLen;
				
				pos += skip;
				
				if (pos > lastReadPos)
					return -1;
				// restart the comparison from the end of the pattern
				i = search.length - 1;
			}
			pos--;
		}
		
		// Once every pattern element has matched, pos sits one before the match start.
		return pos + 1;
	}
	
	@Override
	public int findChars(char[] datasource, char[] search,  int startPos) throws ConverterException {
		
		int[] linearSkip = new int[2 << 15];		// Characters have full unsigned range 0-65535
		
		//are we going to read past end of datasource
		if (startPos + search.length - 1 >= datasource.length) {
			return -1;
		}
		buildCharSkipTable(linearSkip, search);
		int pos = startPos + search.length - 1;
		for (int i = search.length - 1; i >= 0; i--) {
			while (datasource[pos] != search[i]) {

				int linSkip = linearSkip[charIndex(datasource[pos])];
				int matchedLen = (search.length - i);
				int skip = linSkip > matchedLen ? linSkip : matchedLen;

				pos += skip;
				
				if (pos >= datasource.length)
					return -1;
				// restart the comparison from the end of the pattern
				i = search.length - 1;
			}
			pos--;
		}
		
		return pos + 1;
	}	

	/**
	 * Values absent from the pattern shift by its full length, and each pattern value gets its
	 * distance from the pattern end, with later occurrences overwriting earlier ones; for abc this
	 * gives a=2, b=1, c=0.
	 */
	private void buildByteSkipTable(int[] skipTable, byte[] pattern) {
		for (int i= 0; i < skipTable.length; i++)
			skipTable[i]= pattern.length;
		for (int i= 0; i < pattern.length; i++)
			skipTable[byteIndex(pattern[i])]= pattern.length - i - 1;
	}
	
	private void buildCharSkipTable(int[] skipTable, char[] pattern) {
		for (int i= 0; i < skipTable.length; i++)
			skipTable[i]= pattern.length;
		for (int i= 0; i < pattern.length; i++)
			skipTable[charIndex(pattern[i])]= pattern.length - i - 1;
	}
	
	
	/**
	 * Maps signed bytes -128..127 onto table slots 0..255, e.g. -1 becomes 127.
	 */
	private int byteIndex(byte c) {
		return c + 128;
	}
	
	private int charIndex(char c) {
		return c;
	}
}
