/*
 * Finds the first index at or after startPos where a byte or char pattern occurs, using plain
 * element-by-element comparison, and returns -1 when there is no match.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

public class NaiveSearch implements UtilSearchStrategy {
	
	private static String footprint = "$Revision$";
	
	@Override
	public int findBytes(byte[] datasource, byte[] search, int startPos) throws ConverterException {
		// A one-element pattern is a simple linear scan.
		if (search.length == 1) {
			for (int i = startPos; i < datasource.length; i++) {
				if (datasource[i] == search[0]) {
					return i;
				}
			}
		}
			
		else {
			int index = startPos;
			int i = 0;
			while (i < search.length && index < datasource.length) {
				// on a mismatch restart one position after where the current attempt began
				while (index < datasource.length && datasource[index] != search[i]) {
					// This moves index back to the attempt's start plus one; e.g. for source aab
					// and pattern ab, the mismatch at index 1 with i 1 leaves index 1, and the
					// match returns 3 - 2 = 1.
					index -= i - 1;
					i = 0;
				}
				index++;
				i++;
			}
			// An empty pattern skips the loop and returns startPos.
			if (i == search.length) {
				return index - search.length; 
			}
		}
		return -1;
	}
	
	@Override
	public int findChars(char[] datasource, char[] search, int startPos) throws ConverterException {
		if (search.length == 1) {
			for (int i = startPos; i < datasource.length; i++) {
				if (datasource[i] == search[0]) {
					return i;
				}
			}
		}
			
		else {
			int index = startPos;
			int i = 0;
			while (i < search.length && index < datasource.length) {
				// on a mismatch restart one position after where the current attempt began
				while (index < datasource.length && datasource[index] != search[i]) {
					index -= i - 1;
					i = 0;
				}
				index++;
				i++;
			}
			if (i == search.length) {
				return index - search.length; 
			}
		}
		return -1;
	}	

}
