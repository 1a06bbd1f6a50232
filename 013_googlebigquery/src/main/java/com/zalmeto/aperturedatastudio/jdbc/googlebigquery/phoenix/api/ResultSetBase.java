package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

/**
 * A forward-only result: read() moves to the next row, getData reads its columns.
 */
public abstract class ResultSetBase {
	protected final ConnectionConfig config;
	protected boolean _closed;

	public ResultSetBase(ConnectionConfig config) {
		this.config = config;
	}

	/**
	 * @return true if a row is there to read
	 */
	public abstract boolean read();

	/**
	 * @param columnIndex zero-based column index
	 */
	public abstract Object getData(int columnIndex);

	public abstract void close();

	public boolean isClosed() {
		return _closed;
	}
}
