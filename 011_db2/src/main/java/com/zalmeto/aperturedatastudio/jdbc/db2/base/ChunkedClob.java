package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

/**
 * Splits reads and writes into pieces of at most chunkSize characters. For example, 10 characters
 * with chunkSize 4 go as 4, 4 and 2.
 */
public class ChunkedClob extends ClobWrapper {

	private static String footprint = "$Revision$";

	private int chunkSize;

	public ChunkedClob(int chunkSize, AbstractClob clob, BaseExceptions ft) {
		super(clob, ft);
		this.chunkSize = chunkSize;
	}

	/**
	 * Chunking read -- the delegate is never asked for more than chunkSize
	 * characters at once.
	 */
	@Override
	public int read(char[] chars, int charsOffset, long clobOffset, int numCharsToRead) throws SQLException {
		int charsRemaining = numCharsToRead;
		while (charsRemaining > 0) {
			int charsToTransfer = chunkSize;
			if (charsRemaining < chunkSize) {
				charsToTransfer = charsRemaining;
			}
			int numCharsRead = delegate.read(chars, charsOffset, clobOffset, charsToTransfer);

			// Advances by the count the delegate reports, which may be less than asked, and loops
			// until the request is done.
			charsRemaining -= numCharsRead;
			charsOffset += numCharsRead;
			clobOffset += numCharsRead;
		}
		return numCharsToRead;
	}

	/**
	 * Chunking write -- the delegate is never asked for more than chunkSize
	 * characters at once.
	 */
	@Override
	public int write(long clobOffset, char[] chars, int charsOffset, int numCharsToWrite) throws SQLException {
		int charsRemaining = numCharsToWrite;
		// Set before the loop. Once shrunk to the remainder, it keeps that size on later passes.
		int charsToTransfer = chunkSize;
		while (charsRemaining > 0) {
			if (charsRemaining < chunkSize) {
				charsToTransfer = charsRemaining;
			}
			int numCharsWritten = delegate.write(clobOffset, chars, charsOffset, charsToTransfer);

			charsRemaining -= numCharsWritten;
			charsOffset += numCharsWritten;
			clobOffset += numCharsWritten;
		}
		return numCharsToWrite;
	}

	/**
	 * Chunked access gives no length hint, so this always returns 0.
	 */
	@Override
	public long getLengthHint() {
		return 0;
	}
}
