package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

/**
 * A stream over a large object value.
 */
interface LobStream {
	/** Throws when the stream can no longer be read. */
	void checkValid() throws SQLException;
}
