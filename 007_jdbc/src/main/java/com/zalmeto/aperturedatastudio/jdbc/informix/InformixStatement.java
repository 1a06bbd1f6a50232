package com.zalmeto.aperturedatastudio.jdbc.informix;

import com.zalmeto.aperturedatastudio.jdbc.informix.sqli.ScrollCursorStatement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * A statement: its SQL runs through a {@link ScrollCursorStatement} (executeCursor), which the server
 * prepares and describes; one that returns columns opens a cursor, read by an {@link InformixResultSet},
 * the others are executed and give their update count.
 */
public class InformixStatement extends InformixImplStatement implements Statement {
	final InformixConnection owner;
	final int resultSetType;
	final int resultSetConcurrency;
	final int resultSetHoldability;
	ScrollCursorStatement request;
	private InformixResultSet resultSet;
	private int updateCount = -1;
	private boolean closed;
	private int fetchSize;
	private int maxRows;
	private int maxFieldSize;
	private int queryTimeout;

	InformixStatement(InformixConnection owner, int resultSetType, int resultSetConcurrency, int resultSetHoldability) {
		super(owner.session);
		this.owner = owner;
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
		this.resultSetHoldability = resultSetHoldability;
	}

	/** A request of the statement to the server. */
	interface Request {
		void run() throws SQLException;
	}

	void checkOpen() throws SQLException {
		if (closed)
			throw new SQLException("The statement is closed", "HY010");
		if (connection.isClosed())
			throw new SQLException("The connection is closed", "08003");
	}

	/** Runs the request in the connection's transaction; a result set reads the cursor it opened. */
	boolean run(Request execute) throws SQLException {
		owner.beginTransaction();
		execute.run();
		if (request.getNumberOfColumns() > 0) {
			resultSet = new InformixResultSet(this, request);
			updateCount = -1;
			return true;
		}
		updateCount = request.getRowCount();
		return false;
	}

	/** Closes the result set and drops the statement's request on the server. */
	void release() throws SQLException {
		closeResultSet();
		if (request != null)
			request.release();
		request = null;
	}

	void closeResultSet() {
		if (resultSet != null)
			resultSet.close();
		resultSet = null;
		updateCount = -1;
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		checkOpen();
		release();
		request = new ScrollCursorStatement(connection.getChannel(), this, sql, resultSetType, resultSetConcurrency);
		return run(request::executeCursor);
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		if (!execute(sql))
			throw new SQLException("The statement returned no result set", "HY000");
		return resultSet;
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		if (execute(sql))
			throw new SQLException("The statement returned a result set", "HY000");
		return updateCount;
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		checkOpen();
		return resultSet;
	}

	@Override
	public int getUpdateCount() throws SQLException {
		checkOpen();
		return updateCount;
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		checkOpen();
		closeResultSet();
		return false;
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		return getMoreResults();
	}

	@Override
	public void close() throws SQLException {
		if (!closed && !connection.isClosed())
			release();
		closed = true;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public Connection getConnection() throws SQLException {
		checkOpen();
		return owner;
	}

	@Override
	public int getResultSetType() {
		return resultSetType;
	}

	@Override
	public int getResultSetConcurrency() {
		return resultSetConcurrency;
	}

	@Override
	public int getResultSetHoldability() {
		return resultSetHoldability;
	}

	@Override
	public void setFetchSize(int rows) {
		fetchSize = rows;
	}

	@Override
	public int getFetchSize() {
		return fetchSize;
	}

	@Override
	public void setFetchDirection(int direction) {
	}

	@Override
	public int getFetchDirection() {
		return ResultSet.FETCH_FORWARD;
	}

	@Override
	public void setMaxRows(int max) {
		maxRows = max;
	}

	@Override
	public int getMaxRows() {
		return maxRows;
	}

	@Override
	public void setMaxFieldSize(int max) {
		maxFieldSize = max;
	}

	@Override
	public int getMaxFieldSize() {
		return maxFieldSize;
	}

	@Override
	public void setQueryTimeout(int seconds) {
		queryTimeout = seconds;
	}

	@Override
	public int getQueryTimeout() {
		return queryTimeout;
	}

	@Override
	public void setEscapeProcessing(boolean enable) {
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		throw new SQLFeatureNotSupportedException("Cursor names are not supported by this driver", "0A000");
	}

	@Override
	public void cancel() throws SQLException {
		throw new SQLFeatureNotSupportedException("Cancel is not supported by this driver", "0A000");
	}

	@Override
	public SQLWarning getWarnings() {
		return null;
	}

	@Override
	public void clearWarnings() {
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		throw new SQLFeatureNotSupportedException("Batches are not supported by this driver", "0A000");
	}

	@Override
	public void clearBatch() throws SQLException {
		throw new SQLFeatureNotSupportedException("Batches are not supported by this driver", "0A000");
	}

	@Override
	public int[] executeBatch() throws SQLException {
		throw new SQLFeatureNotSupportedException("Batches are not supported by this driver", "0A000");
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		throw new SQLFeatureNotSupportedException("Generated keys are not supported by this driver", "0A000");
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		return executeUpdate(sql);
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		return executeUpdate(sql);
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		return executeUpdate(sql);
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		return execute(sql);
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		return execute(sql);
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		return execute(sql);
	}

	@Override
	public void setPoolable(boolean poolable) {
	}

	@Override
	public boolean isPoolable() {
		return false;
	}

	@Override
	public void closeOnCompletion() {
	}

	@Override
	public boolean isCloseOnCompletion() {
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("Not a wrapper for " + iface.getName(), "HY000");
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}
}
