package com.zalmeto.aperturedatastudio.jdbc.informix;

import com.zalmeto.aperturedatastudio.jdbc.informix.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.informix.base.ColumnInfo;
import com.zalmeto.aperturedatastudio.jdbc.informix.sqli.ScrollCursorStatement;
import com.zalmeto.aperturedatastudio.jdbc.informix.sqli.SqliConstants;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.ProtocolException;

import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.SimpleResultSet;
import org.h2.tools.SimpleRowSource;

/**
 * The rows of a statement's cursor on the server, fetched one at a time as the caller moves: next and
 * first fetch by absolute position, last and previous by their own fetches. Its metadata is the
 * columns the statement's description gave.
 */
public class InformixResultSet extends SimpleResultSet {
	private final InformixStatement statement;
	private final Rows rows;

	InformixResultSet(InformixStatement statement, ScrollCursorStatement cursor) {
		this(statement, new Rows(cursor, statement.connection.exceptions));
	}

	private InformixResultSet(InformixStatement statement, Rows rows) {
		super(rows);
		this.statement = statement;
		this.rows = rows;
		setAutoClose(false);
		for (ColumnInfo column : rows.cursor.getColumns()) {
			boolean decimal = column.serverType == SqliConstants.INF_SQLDECIMAL || column.serverType == SqliConstants.INF_SQLMONEY;
			addColumn(column.columnName, column.dataType, column.getTypeName(), decimal ? column.length >> 8 : column.length,
					decimal ? column.length & 0xFF : 0);
		}
	}

	/** A fetch of the cursor: true if a row came. */
	interface Fetch {
		boolean run() throws SQLException, ProtocolException;
	}

	/** The row source: it runs the fetch the result set asked for and decodes the row that came. */
	static class Rows implements SimpleRowSource {
		final ScrollCursorStatement cursor;
		final BaseExceptions exceptions;
		Fetch fetch;
		boolean forward;
		int row;
		boolean afterLast;

		Rows(ScrollCursorStatement cursor, BaseExceptions exceptions) {
			this.cursor = cursor;
			this.exceptions = exceptions;
		}

		@Override
		public Object[] readRow() throws SQLException {
			try {
				boolean found = fetch.run();
				row = found ? cursor.getRowId() : 0;
				afterLast = !found && forward;
				return found ? cursor.decodeRow() : null;
			} catch (ProtocolException e) {
				throw exceptions.fromProtocolException(e);
			}
		}

		@Override
		public void close() {
		}

		@Override
		public void reset() {
			row = 0;
			afterLast = false;
		}
	}

	private boolean fetch(Fetch fetch, boolean forward) throws SQLException {
		rows.fetch = fetch;
		rows.forward = forward;
		return super.next();
	}

	@Override
	public boolean next() throws SQLException {
		if (rows.afterLast)
			return false;
		int next = rows.row + 1;
		return fetch(() -> rows.cursor.absolute(next), true);
	}

	@Override
	public boolean absolute(int row) throws SQLException {
		return fetch(() -> rows.cursor.absolute(row), row > 0);
	}

	@Override
	public boolean first() throws SQLException {
		return absolute(1);
	}

	@Override
	public boolean last() throws SQLException {
		return fetch(rows.cursor::last, true);
	}

	@Override
	public boolean previous() throws SQLException {
		return fetch(rows.cursor::previous, false);
	}

	@Override
	public int getRow() {
		return rows.row;
	}

	@Override
	public int getType() {
		return statement.resultSetType;
	}

	@Override
	public Statement getStatement() {
		return statement;
	}

	@Override
	public void close() {
		try {
			rows.cursor.closeCursor();
		} catch (SQLException e) {
			// the cursor goes with the statement's release
		}
		super.close();
	}
}
