package com.zalmeto.aperturedatastudio.jdbc.informix;

import com.zalmeto.aperturedatastudio.jdbc.informix.base.ArrayElement;
import com.zalmeto.aperturedatastudio.jdbc.informix.base.ArrayImpl;
import com.zalmeto.aperturedatastudio.jdbc.informix.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.informix.sqli.SqliConnectRequest;
import com.zalmeto.aperturedatastudio.jdbc.informix.sqli.SqliConstants;
import com.zalmeto.aperturedatastudio.jdbc.informix.sqli.SqliStatementRequest;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.ProtocolException;

import java.net.SocketException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The JDBC connection over an {@link InformixImplConnection}. Statements are {@link InformixStatement}
 * and {@link InformixPreparedStatement}. Without auto-commit the first statement of a transaction sends
 * SQ_BEGIN, commit and rollback send SQ_CMMTWORK and SQ_RBWORK; setCatalog opens the database with
 * SQ_DBOPEN, setTransactionIsolation sends SQ_ISOLEVEL; arrays are built with {@link ArrayImpl}.
 */
public class InformixConnection extends BaseConnection implements Connection {
	final InformixImplConnection session;
	private final Properties clientInfo = new Properties();
	private boolean autoCommit = true;
	private boolean readOnly;
	private int isolation = TRANSACTION_READ_COMMITTED;
	private int holdability = ResultSet.CLOSE_CURSORS_AT_COMMIT;

	public InformixConnection(InformixImplConnection session) {
		super(session.exceptions);
		this.session = session;
	}

	private SQLException notSupported(String feature) {
		return new SQLFeatureNotSupportedException(feature + " is not supported by this driver", "0A000");
	}

	private void checkOpen() throws SQLException {
		if (session.isClosed())
			throw new SQLException("The connection is closed", "08003");
	}

	/** Sends a command (SQ_CMMTWORK, SQ_RBWORK, SQ_BEGIN; SQ_ISOLEVEL with its level) and reads the reply. */
	private void sendTransactionCommand(short command, int... values) throws SQLException {
		checkOpen();
		var request = new SqliStatementRequest(session.getChannel(), null, null) {
			void run() throws SQLException, ProtocolException {
				writePacket(command);
				for (int value : values)
					writer.writeShort(value);
				writePacket(SqliConstants.SQ_EOT);
				submitRequest();
				try {
					processReply();
				} finally {
					handleTransactionChange();
				}
			}
		};
		try {
			request.run();
		} catch (ProtocolException e) {
			throw exceptions.fromProtocolException(e);
		}
	}

	/** Without auto-commit, begins a transaction unless one is open. */
	void beginTransaction() throws SQLException {
		if (!autoCommit && !session.inTransaction)
			sendTransactionCommand(SqliConstants.SQ_BEGIN);
	}

	@Override
	public void commit() throws SQLException {
		if (!autoCommit)
			sendTransactionCommand(SqliConstants.SQ_CMMTWORK);
	}

	@Override
	public void rollback() throws SQLException {
		if (!autoCommit)
			sendTransactionCommand(SqliConstants.SQ_RBWORK);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		checkOpen();
		if (autoCommit && !this.autoCommit)
			commit();
		this.autoCommit = autoCommit;
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		checkOpen();
		return autoCommit;
	}

	@Override
	public void close() throws SQLException {
		session.close();
	}

	@Override
	public boolean isClosed() {
		return session.isClosed();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		if (timeout < 0)
			throw new SQLException("Negative timeout", "HY000");
		return !session.isClosed() && !session.getChannel().socket.isClosed();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		close();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		checkOpen();
		ArrayElement[] values = new ArrayElement[elements.length];
		for (int i = 0; i < elements.length; i++)
			values[i] = new ArrayElement(elements[i]);
		int baseType;
		try {
			baseType = JDBCType.valueOf(typeName.toUpperCase()).getVendorTypeNumber();
		} catch (IllegalArgumentException e) {
			throw exceptions.newExceptionWithArgs(6125, new String[] { typeName });
		}
		return new ArrayImpl(values, connectionContext, baseType, 0);
	}

	@Override
	public String getCatalog() throws SQLException {
		checkOpen();
		return session.sessionInfo.databaseName;
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		checkOpen();
		try {
			new SqliConnectRequest(session.getChannel(), null, null, catalog, false, null, null, session).openDatabase();
		} catch (ProtocolException e) {
			throw exceptions.fromProtocolException(e);
		}
		session.sessionInfo.databaseName = catalog;
	}

	@Override
	public String getSchema() throws SQLException {
		checkOpen();
		return session.sessionInfo.userName;
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		checkOpen();
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		checkOpen();
		return sql;
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		checkOpen();
		this.readOnly = readOnly;
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		checkOpen();
		return readOnly;
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		sendTransactionCommand(SqliConstants.SQ_ISOLEVEL, level);
		isolation = level;
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		checkOpen();
		return isolation;
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		checkOpen();
		this.holdability = holdability;
	}

	@Override
	public int getHoldability() throws SQLException {
		checkOpen();
		return holdability;
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		checkOpen();
		return null;
	}

	@Override
	public void clearWarnings() throws SQLException {
		checkOpen();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		checkOpen();
		return new HashMap<>();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		throw notSupported("A type map");
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		if (value == null)
			clientInfo.remove(name);
		else
			clientInfo.setProperty(name, value);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		clientInfo.clear();
		clientInfo.putAll(properties);
	}

	@Override
	public String getClientInfo(String name) {
		return clientInfo.getProperty(name);
	}

	@Override
	public Properties getClientInfo() {
		return (Properties) clientInfo.clone();
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		checkOpen();
		try {
			session.getChannel().socket.setSoTimeout(milliseconds);
		} catch (SocketException e) {
			throw exceptions.wrapException(e, "08S01");
		}
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		checkOpen();
		try {
			return session.getChannel().socket.getSoTimeout();
		} catch (SocketException e) {
			throw exceptions.wrapException(e, "08S01");
		}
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

	@Override
	public Statement createStatement() throws SQLException {
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return createStatement(resultSetType, resultSetConcurrency, holdability);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		checkOpen();
		return new InformixStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return prepareStatement(sql, resultSetType, resultSetConcurrency, holdability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		checkOpen();
		return new InformixPreparedStatement(this, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS)
			throw notSupported("Returning generated keys");
		return prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		throw notSupported("Returning generated keys");
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		throw notSupported("Returning generated keys");
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		throw notSupported("A callable statement");
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		throw notSupported("A callable statement");
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		throw notSupported("A callable statement");
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		throw notSupported("Metadata");
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		throw notSupported("A savepoint");
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		throw notSupported("A savepoint");
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		throw notSupported("A savepoint");
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		throw notSupported("A savepoint");
	}

	@Override
	public Clob createClob() throws SQLException {
		throw notSupported("A large object");
	}

	@Override
	public Blob createBlob() throws SQLException {
		throw notSupported("A large object");
	}

	@Override
	public NClob createNClob() throws SQLException {
		throw notSupported("A large object");
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		throw notSupported("An XML value");
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw notSupported("A struct");
	}
}
