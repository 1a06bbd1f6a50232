package com.zalmeto.aperturedatastudio.jdbc.googlebigquery;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter.GoogleBigQuerySession;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * The JDBC connection over a session. nativeSQL runs the pass-through analysis: it returns the
 * statement's SQL when it goes to BigQuery as written, and fails for SQL the driver would have
 * to run itself. Statements and prepared statements run pass-through SQL as query jobs; other
 * JDBC features are not supported yet.
 */
final class GoogleBigQueryConnection implements InvocationHandler {
	private final GoogleBigQuerySession session;
	private boolean closed;

	private GoogleBigQueryConnection(GoogleBigQuerySession session) {
		this.session = session;
	}

	static Connection open(GoogleBigQuerySession session) {
		return proxy(Connection.class, new GoogleBigQueryConnection(session));
	}

	/**
	 * @return a proxy of the interface whose Object methods go to the handler object itself
	 */
	static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(GoogleBigQueryConnection.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getDeclaringClass() != Object.class) {
				return handler.invoke(proxy, method, args);
			}
			try {
				return method.invoke(handler, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		switch (method.getName()) {
			case "close":
				closed = true;
				session.close();
				return null;
			case "isClosed":
				return closed;
			case "isValid":
				return !closed;
			default:
				if (closed) {
					throw new SQLException("Connection is closed", "08003");
				}
		}
		switch (method.getName()) {
			case "nativeSQL":
				return GoogleBigQueryJdbcStatement.classify(session, (String) args[0]).sql();
			case "createStatement":
				return GoogleBigQueryJdbcStatement.open((Connection) proxy, session, null);
			case "prepareStatement":
				return GoogleBigQueryJdbcStatement.open((Connection) proxy, session, (String) args[0]);
			case "getAutoCommit":
				// every job commits on its own
				return true;
			case "getMetaData":
				return proxy(DatabaseMetaData.class, (p, m, a) -> {
					switch (m.getName()) {
						case "getConnection":
							return proxy;
						case "getDatabaseProductName":
							return "BigQuery";
						case "getDriverName":
							return GoogleBigQueryDriver.class.getName();
						case "getDriverVersion":
							return "1.0";
						case "getDriverMajorVersion":
							return 1;
						case "getDriverMinorVersion":
							return 0;
						default:
							throw new SQLFeatureNotSupportedException("DatabaseMetaData." + m.getName());
					}
				});
			default:
				throw new SQLFeatureNotSupportedException("Connection." + method.getName());
		}
	}
}
