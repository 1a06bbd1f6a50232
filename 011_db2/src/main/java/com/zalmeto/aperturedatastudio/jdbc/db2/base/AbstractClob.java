package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.UtilDebug;

import java.sql.SQLException;

/**
 * Base for character large objects addressed by 1-based positions. Subclasses supply read, write,
 * truncate, length and close, and seeking is off by default.
 */
public abstract class AbstractClob {
	
	private static String footprint = "$Revision$";

	protected BaseExceptions exceptions;

	/**
	 * @param factory exception generator used to create SQLExceptions in the
	 * implementing classes.
	 */
	public AbstractClob(BaseExceptions factory) {
		// The exception factory must be non-null, since every subclass raises its SQLExceptions
		// through it.
		UtilDebug.check("Must supply an exception generator",
				factory != null);
		this.exceptions = factory;
	}

	/**
	 * Must assume non-seekability as default.
	 */
	public boolean isSeekable() {
		// A subclass returning true here should also override indexOf, which always throws at this
		// level.
		return false;
	}

	/**
	 * Default is true.
	 * 
	 * @return true
	 */
	public boolean isUpdatable() {
		return true;
	}

	/**
	 * Is the searched-for-string contained in the stream?
	 * 
	 * @param str Substring to test for in the stream
	 * @param pos Position to start looking for the next occurance of the str
	 * @throws SQLException if this is not a seekable Clob
	 */
	public long indexOf(String str, long pos) throws SQLException {
		// we won't be seekable -- so this is necessarily a fail
		throw exceptions.create(6003);
	}

	/**
	 * By default, must assume no length hint, so we return 0.
	 */
	public long getLengthHint() {
		// 0 means no hint is available.
		return 0;
	}

	/**
	 * Reads a chunk of characters.
	 * 
	 * @param clobOffset The position to start reading from, counted from 1.
	 * @return the number of characters read
	 * @throws SQLException
	 */
	public abstract int read(char[] chars, int charsOffset, long clobOffset,
			int numCharsToRead) throws SQLException;

	/**
	 * Writes a chunk of characters, overwriting any existing value at the
	 * given position.
	 * 
	 * @param clobOffset Position to start writing from, counted from 1.
	 * @param chars The array of chars to write.
	 * @param charOffset Offset in <code>chars</code> from which to copy out
	 * the data.
	 * @param numCharsToWrite The count of chars after the
	 * <code>charOffset</code> to write.
	 * @return The number of characters actually written.
	 * @throws SQLException
	 */
	public abstract int write(long clobOffset, char[] chars, int charOffset,
			int numCharsToWrite) throws SQLException;

	/**
	 * Truncates the content to the given length in characters.
	 * 
	 * @param len
	 * @throws SQLException
	 */
	public abstract void truncate(long len) throws SQLException;

	/**
	 * @return the length of the underlying content.
	 * @exception SQLException if there is a problem accessing the length of the
	 * underlying data.
	 */
	public abstract long length() throws SQLException;

	/**
	 * Close the Clob and any resources it manages.
	 * @throws SQLException
	 */
	public abstract void close() throws SQLException;

}
