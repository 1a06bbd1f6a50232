package com.zalmeto.aperturedatastudio.jdbc.googlebigquery;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter.GoogleBigQueryJob;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ResultSetBase;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.type.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.type.TimeValue;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.types.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.types.OffsetTimestamp;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Base64;

/**
 * The rows of a query job, forward only, described by the job's schema. Values read as the
 * getter asks: dates, times and timestamps as their java.sql types, bytes as byte[].
 */
final class GoogleBigQueryResultSet implements InvocationHandler {
	private final Statement statement;
	private final GoogleBigQueryJob job;
	private final ResultSetBase rows;
	private boolean onRow;
	private boolean wasNull;
	private boolean closed;

	private GoogleBigQueryResultSet(Statement statement, GoogleBigQueryJob job) {
		this.statement = statement;
		this.job = job;
		this.rows = job.openRows();
	}

	static ResultSet open(Statement statement, GoogleBigQueryJob job) {
		return GoogleBigQueryConnection.proxy(ResultSet.class, new GoogleBigQueryResultSet(statement, job));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		switch (name) {
			case "next":
				try {
					onRow = !closed && rows.read();
					// a Storage API row leaves its queue when a column of it is first read, and
					// only then does the next read move on
					if (onRow && job.getColumnNames().length > 0) {
						rows.getData(0);
					}
				} catch (RuntimeException e) {
					throw GoogleBigQueryJdbcStatement.sqlError(e);
				}
				return onRow;
			case "close":
				closed = true;
				onRow = false;
				rows.close();
				return null;
			case "isClosed":
				return closed;
			case "wasNull":
				return wasNull;
			case "getStatement":
				return statement;
			case "findColumn":
				return findColumn((String) args[0]);
			case "getMetaData":
				return GoogleBigQueryConnection.proxy(ResultSetMetaData.class, (p, m, a) -> {
					if (m.getName().equals("getColumnCount")) {
						return job.getColumnNames().length;
					}
					int i = (Integer) a[0] - 1;
					switch (m.getName()) {
						case "getColumnName":
						case "getColumnLabel":
							return job.getColumnNames()[i];
						case "getColumnType":
							return job.getColumnTypes()[i].getJdbcType();
						case "getColumnTypeName":
							return job.getColumnTypes()[i].getName();
						default:
							throw new SQLFeatureNotSupportedException("ResultSetMetaData." + m.getName());
					}
				});
			default:
				if (name.startsWith("get") && args != null && (args[0] instanceof Integer || args[0] instanceof String)) {
					return value(args[0] instanceof Integer ? (Integer) args[0] : findColumn((String) args[0]), method.getReturnType());
				}
				throw new SQLFeatureNotSupportedException("ResultSet." + name);
		}
	}

	private int findColumn(String label) throws SQLException {
		String[] names = job.getColumnNames();
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(label)) {
				return i + 1;
			}
		}
		throw new SQLException("No column " + label, "42S22");
	}

	private Object value(int column, Class<?> type) throws SQLException {
		if (!onRow) {
			throw new SQLException("Not on a row", "24000");
		}
		Object v;
		try {
			v = jdbcValue(rows.getData(column - 1), job.getColumnTypes()[column - 1].getJdbcType());
		} catch (RuntimeException e) {
			throw GoogleBigQueryJdbcStatement.sqlError(e);
		}
		wasNull = v == null;
		if (type == boolean.class) {
			return v != null && (v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(v.toString()));
		}
		if (type.isPrimitive()) {
			Number n = v == null ? 0 : v instanceof Number ? (Number) v : new BigDecimal(v.toString());
			if (type == int.class) {
				return n.intValue();
			}
			if (type == long.class) {
				return n.longValue();
			}
			if (type == double.class) {
				return n.doubleValue();
			}
			return type == float.class ? (Object) n.floatValue() : type == short.class ? (Object) n.shortValue() : (Object) n.byteValue();
		}
		if (v == null || type == Object.class) {
			return v;
		}
		if (type == String.class) {
			return v instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) v) : v.toString();
		}
		return type == BigDecimal.class && !(v instanceof BigDecimal) ? new BigDecimal(v.toString()) : v;
	}

	/**
	 * Values of both readers as JDBC values; their dates and times hold UTC milliseconds.
	 */
	private static Object jdbcValue(Object v, int jdbcType) {
		long millis;
		if (v instanceof TimeValue) {
			millis = ((TimeValue) v).getMillis();
		} else if (v instanceof DateTimeValue) {
			millis = ((DateTimeValue) v).getMillis();
		} else if (v instanceof OffsetTimestamp) {
			return ((OffsetTimestamp) v).toTimestamp();
		} else {
			return v instanceof BinaryValue ? ((BinaryValue) v).getBytes() : v;
		}
		Instant instant = Instant.ofEpochMilli(millis);
		switch (jdbcType) {
			case Types.DATE:
				return Date.valueOf(LocalDate.ofInstant(instant, ZoneOffset.UTC));
			case Types.TIME:
				return Time.valueOf(LocalTime.ofInstant(instant, ZoneOffset.UTC));
			case Types.TIMESTAMP:
				return Timestamp.valueOf(LocalDateTime.ofInstant(instant, ZoneOffset.UTC));
			default:
				return Timestamp.from(instant);
		}
	}
}
