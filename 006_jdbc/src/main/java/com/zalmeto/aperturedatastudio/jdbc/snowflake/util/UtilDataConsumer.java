package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

/**
 * A sink of bytes, written at a position that may be moved back.
 */
public interface UtilDataConsumer {

	int getPosition();

	void setPosition(int position);

	void putByte(byte data) throws ConverterException;

	void putBytes(byte[] data, int offset, int length) throws ConverterException;

	/** Passes on everything written so far. */
	void flush() throws ConverterException;
}
