package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

/**
 * Finds a pattern in bytes or chars, returning the index of the first match at or after startPos,
 * or -1.
 */
public interface UtilSearchStrategy {

	int findBytes(byte[] datasource, byte[] search, int startPos) throws ConverterException;

	int findChars(char[] datasource, char[] search, int startPos) throws ConverterException;
}
