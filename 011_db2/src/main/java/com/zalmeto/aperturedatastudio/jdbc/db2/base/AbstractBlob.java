package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.UtilDebug;

import java.sql.SQLException;

/**
 * Base for binary large objects addressed by 1-based positions. Subclasses supply read, write,
 * search, truncate, length and close; seeking is off and writing on by default.
 */
public abstract class AbstractBlob {

	protected BaseExceptions exceptions;

	public AbstractBlob(BaseExceptions factory) {
		UtilDebug.check("Must supply an exception generator", factory != null);
		this.exceptions = factory;
	}

	public boolean isSeekable() {
		return false;
	}

	public boolean isReadOnly() {
		return false;
	}

	/** 0 means no hint is available. */
	public long getLengthHint() {
		return 0;
	}

	/** Reads numBytesToRead bytes from blobOffset (counted from 1); returns the count read. */
	public abstract int read(byte[] bytes, int bytesOffset, long blobOffset, int numBytesToRead) throws SQLException;

	/** Writes over the value from blobOffset (counted from 1); returns the count written. */
	public abstract int write(long blobOffset, byte[] bytes, int bytesOffset, int numBytesToWrite) throws SQLException;

	/** The 1-based position of the pattern at or after blobStartPos, or -1. */
	public abstract long search(byte[] bytes, long blobStartPos) throws SQLException;

	public abstract void truncate(long len) throws SQLException;

	public abstract long length() throws SQLException;

	public abstract void close() throws SQLException;
}
