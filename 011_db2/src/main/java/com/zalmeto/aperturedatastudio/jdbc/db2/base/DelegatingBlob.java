/*
 * Wraps another AbstractBlob and forwards each operation to it, so subclasses override only the
 * calls they change, such as read or write, and inherit the rest. The wrapped blob sits in a
 * protected field that subclasses use directly. Passing one wrapper as another's delegate builds a
 * chain, and each forwarded call then passes down to the innermost blob.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.UtilDebug;

import java.sql.SQLException;

/**
 * Blob that delegates all calls to the specified <code>delegate</code> Blob.
 *
 */
public class DelegatingBlob extends AbstractBlob {
	private static String footprint = "$Revision$";

	/**
	 * Set once by the constructor. Subclasses call through it directly.
	 */
	protected AbstractBlob delegate;

	public DelegatingBlob(AbstractBlob blob, BaseExceptions ft) {
		super(ft);
		// States the precondition that a blob to chain to is given; every method below
		// dereferences it.
		UtilDebug.check(
				"Must supply the Blob to chain to", blob != null);
		this.delegate = blob;
	}

	/**
	 * @see com.zalmeto.aperturedatastudio.jdbc.db2.base.AbstractBlob#length()
	 */
	@Override
	public long length() throws SQLException {
		return this.delegate.length();
	}

	/**
	 * @see com.zalmeto.aperturedatastudio.jdbc.db2.base.AbstractBlob#read(byte[],int,long,int)
	 */
	@Override
	public int read(byte bytes[], int bytesOffset, long blobOffset,
			int numBytesToRead) throws SQLException {
		return this.delegate.read(bytes, bytesOffset, blobOffset,
				numBytesToRead);
	}

	/**
	 * @see com.zalmeto.aperturedatastudio.jdbc.db2.base.AbstractBlob#write(long,byte[],int,int)
	 */
	@Override
	public int write(long blobOffset, byte bytes[], int bytesOffset,
			int numBytesToWrite) throws SQLException {
		return this.delegate.write(blobOffset, bytes, bytesOffset,
				numBytesToWrite);
	}

	/**
	 * @see com.zalmeto.aperturedatastudio.jdbc.db2.base.AbstractBlob#truncate(long)
	 */
	@Override
	public void truncate(long numBytesToTruncate) throws SQLException {
		this.delegate.truncate(numBytesToTruncate);
	}

	/**
	 * @see com.zalmeto.aperturedatastudio.jdbc.db2.base.AbstractBlob#close()
	 */
	@Override
	public void close() throws SQLException {
		// Closing the wrapper also closes the wrapped blob.
		this.delegate.close();
	}

	/**
	 * @see com.zalmeto.aperturedatastudio.jdbc.db2.base.AbstractBlob#isSeekable()
	 */
	@Override
	public boolean isSeekable() {
		// Seekability is whatever the wrapped blob reports; SearchableBlob overrides this because
		// it supplies its own search.
		return this.delegate.isSeekable();
	}

	/**
	 * @see com.zalmeto.aperturedatastudio.jdbc.db2.base.AbstractBlob#search(byte[],long)
	 */
	@Override
	public long search(byte[] bytes, long blobStartPos) throws SQLException {
		return delegate.search(bytes, blobStartPos);
	}

	/**
	 * @see com.zalmeto.aperturedatastudio.jdbc.db2.base.AbstractBlob#getLengthHint()
	 */
	@Override
	public long getLengthHint() {
		// Forwarded as is; ChunkedBlob overrides it to report 0.
		return this.delegate.getLengthHint();
	}

	/**
	 * Returns the <code>delegate</code> so subclasses can use that
	 * delegate to wrap around.
	 * 
	 * @return the <code>delegate</code>
	 */
	AbstractBlob getDelegate() {
		// Package-private, so only code in this package can reach past the wrapper.
		return this.delegate;
	}

	@Override
	public boolean isReadOnly() {
		// Read-only status comes from the wrapped blob.
		return delegate.isReadOnly();
	}
}
