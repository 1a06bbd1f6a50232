package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

/**
 * A Clob that passes every call to the Clob it wraps; subclasses change some of them.
 */
public class ClobWrapper extends AbstractClob {

	protected AbstractClob delegate;

	public ClobWrapper(AbstractClob clob, BaseExceptions factory) {
		super(factory);
		this.delegate = clob;
	}

	public AbstractClob getWrapped() {
		return delegate;
	}

	@Override
	public boolean isSeekable() {
		return delegate.isSeekable();
	}

	@Override
	public long indexOf(String str, long pos) throws SQLException {
		return delegate.indexOf(str, pos);
	}

	@Override
	public long getLengthHint() {
		return delegate.getLengthHint();
	}

	@Override
	public int read(char[] chars, int charsOffset, long clobOffset, int numCharsToRead) throws SQLException {
		return delegate.read(chars, charsOffset, clobOffset, numCharsToRead);
	}

	@Override
	public int write(long clobOffset, char[] chars, int charOffset, int numCharsToWrite) throws SQLException {
		return delegate.write(clobOffset, chars, charOffset, numCharsToWrite);
	}

	@Override
	public void truncate(long len) throws SQLException {
		delegate.truncate(len);
	}

	@Override
	public long length() throws SQLException {
		return delegate.length();
	}

	@Override
	public void close() throws SQLException {
		delegate.close();
	}
}
