package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

/**
 * A Clob that can be read but not changed: write and truncate fail.
 */
public class ReadOnlyClob extends ClobWrapper {

	public ReadOnlyClob(AbstractClob clob, BaseExceptions factory) {
		super(clob, factory);
	}

	@Override
	public int write(long clobOffset, char[] chars, int charOffset, int numCharsToWrite) throws SQLException {
		throw exceptions.create(6003);
	}

	@Override
	public void truncate(long len) throws SQLException {
		throw exceptions.create(6003);
	}
}
