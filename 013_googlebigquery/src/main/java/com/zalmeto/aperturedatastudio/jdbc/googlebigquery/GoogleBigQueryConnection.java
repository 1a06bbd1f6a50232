package com.zalmeto.aperturedatastudio.jdbc.googlebigquery;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter.GoogleBigQuerySession;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter.GoogleBigQueryStatement;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.syntax.PassthruSyntax;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * The JDBC connection over a session. nativeSQL runs the pass-through analysis: it returns the
 * statement's SQL when it goes to BigQuery as written, and fails for SQL the driver would have
 * to run itself. Other JDBC features are not supported yet.
 */
final class GoogleBigQueryConnection implements InvocationHandler {
	private final GoogleBigQuerySession session;
	private boolean closed;

	private GoogleBigQueryConnection(GoogleBigQuerySession session) {
		this.session = session;
	}

	static Connection open(GoogleBigQuerySession session) {
		return (Connection) Proxy.newProxyInstance(GoogleBigQueryConnection.class.getClassLoader(),
				new Class<?>[] { Connection.class }, new GoogleBigQueryConnection(session));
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
			case "nativeSQL":
				if (closed) {
					throw new SQLException("Connection is closed", "08003");
				}
				GoogleBigQueryStatement statement = PassthruSyntax.classifyPassthru(session, (String) args[0]);
				if (statement == null) {
					throw new SQLFeatureNotSupportedException("Not a pass-through statement: " + args[0]);
				}
				return statement.sql();
			default:
				if (method.getDeclaringClass() == Object.class) {
					try {
						return method.invoke(this, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}
		}
		throw new SQLFeatureNotSupportedException("Connection." + method.getName());
	}
}
