package com.zalmeto.aperturedatastudio.jdbc.googlebigquery;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter.GoogleBigQueryJob;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter.GoogleBigQuerySession;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter.GoogleBigQueryStatement;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.DriverException;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.syntax.PassthruSyntax;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A statement, or a prepared statement with its SQL and parameter values: execute, executeQuery
 * and executeUpdate run pass-through SQL as a query job; a SELECT gives a result set, DML its
 * count of changed rows.
 */
final class GoogleBigQueryJdbcStatement implements InvocationHandler {
	private final Connection connection;
	private final GoogleBigQuerySession session;
	private final String preparedSql;
	private final List<Object> parameters = new ArrayList<>();
	private ResultSet resultSet;
	private int updateCount = -1;
	private boolean closed;

	private GoogleBigQueryJdbcStatement(Connection connection, GoogleBigQuerySession session, String preparedSql) {
		this.connection = connection;
		this.session = session;
		this.preparedSql = preparedSql;
	}

	/**
	 * @param preparedSql the SQL of a prepared statement, or null for a statement
	 */
	static Statement open(Connection connection, GoogleBigQuerySession session, String preparedSql) {
		Class<? extends Statement> type = preparedSql == null ? Statement.class : PreparedStatement.class;
		return GoogleBigQueryConnection.proxy(type, new GoogleBigQueryJdbcStatement(connection, session, preparedSql));
	}

	/**
	 * A driver error as an SQLException, with the SQLState and code it was made with.
	 */
	static SQLException sqlError(RuntimeException e) {
		return e instanceof DriverException ? new SQLException(e.getMessage(), ((DriverException) e).getSQLState(), ((DriverException) e).getCode(), e)
				: new SQLException(e.getMessage(), e);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		switch (name) {
			case "close":
				closeResultSet();
				closed = true;
				return null;
			case "isClosed":
				return closed;
			default:
				if (closed) {
					throw new SQLException("Statement is closed", "HY010");
				}
		}
		switch (name) {
			case "execute":
			case "executeQuery":
			case "executeUpdate":
				run(proxy, args == null ? preparedSql : (String) args[0]);
				if (name.equals("executeQuery") && resultSet == null) {
					throw new SQLException("The statement gives no result set", "07000");
				}
				return name.equals("executeQuery") ? resultSet : name.equals("execute") ? (Object) (resultSet != null) : updateCount;
			case "getResultSet":
				return resultSet;
			case "getUpdateCount":
				return updateCount;
			case "getMoreResults":
				if (args == null || !Integer.valueOf(Statement.KEEP_CURRENT_RESULT).equals(args[0])) {
					closeResultSet();
				}
				resultSet = null;
				updateCount = -1;
				return false;
			case "getConnection":
				return connection;
			case "clearParameters":
				parameters.clear();
				return null;
			default:
				// setInt(1, v), setString(2, v), setNull(3, type)...: the value is sent as it is
				if (preparedSql != null && name.startsWith("set") && args != null && args.length > 1 && args[0] instanceof Integer) {
					int index = (Integer) args[0];
					while (parameters.size() < index) {
						parameters.add(null);
					}
					parameters.set(index - 1, name.equals("setNull") ? null : args[1]);
					return null;
				}
				throw new SQLFeatureNotSupportedException("Statement." + name);
		}
	}

	/**
	 * @return the pass-through statement of the SQL; SQL the driver would have to run itself fails
	 */
	static GoogleBigQueryStatement classify(GoogleBigQuerySession session, String sql) throws SQLException {
		GoogleBigQueryStatement statement = PassthruSyntax.classifyPassthru(session, sql);
		if (statement == null) {
			throw new SQLFeatureNotSupportedException("Not a pass-through statement: " + sql);
		}
		return statement;
	}

	private void closeResultSet() throws SQLException {
		if (resultSet != null) {
			ResultSet current = resultSet;
			resultSet = null;
			current.close();
		}
	}

	private void run(Object proxy, String sql) throws SQLException {
		closeResultSet();
		GoogleBigQueryStatement statement = classify(session, sql);
		try {
			GoogleBigQueryJob job = GoogleBigQueryJob.run(session, statement, parameters);
			resultSet = job.hasResultSet() ? GoogleBigQueryResultSet.open((Statement) proxy, job) : null;
			updateCount = resultSet == null ? job.getUpdateCount() : -1;
		} catch (RuntimeException e) {
			throw sqlError(e);
		}
	}
}
