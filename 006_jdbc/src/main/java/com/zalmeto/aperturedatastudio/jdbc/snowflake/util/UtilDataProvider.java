package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

/**
 * A source of bytes read in order.
 */
public interface UtilDataProvider {

	/** Reads the next byte. */
	byte getByte() throws ConverterException;

	/** Reads up to len bytes into toBuf at offset; returns the count read, negative at the end. */
	int getBytes(byte[] toBuf, int offset, int len) throws ConverterException;

	/** Drops the rest of the current data. */
	void discard() throws ConverterException;

	/** Ends reading; the provider may release what it holds. */
	void finish() throws ConverterException;

	/** Whether the provider has no more data to give. */
	boolean isTerminated();

	/** Forgets what was buffered so reading starts afresh. */
	void reset();
}
