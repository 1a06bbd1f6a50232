package com.zalmeto.aperturedatastudio.jdbc.informix;

import com.zalmeto.aperturedatastudio.jdbc.informix.sqli.SqliPreparedExecute;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;

/**
 * A prepared statement: the server prepares and describes its SQL once (SQ_PREPARE); each execution
 * binds the parameters set and runs it through {@link SqliPreparedExecute#executePrepared()}.
 */
public class InformixPreparedStatement extends InformixStatement implements PreparedStatement {

	InformixPreparedStatement(InformixConnection owner, String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		super(owner, resultSetType, resultSetConcurrency, resultSetHoldability);
		request = new SqliPreparedExecute(connection.getChannel(), this, sql, resultSetType, resultSetConcurrency);
		request.prepare();
		parameters = new Object[request.getNumberOfInputs()];
	}

	@Override
	public boolean execute() throws SQLException {
		checkOpen();
		closeResultSet();
		return run(request::executePrepared);
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		if (!execute())
			throw new SQLException("The statement returned no result set", "HY000");
		return getResultSet();
	}

	@Override
	public int executeUpdate() throws SQLException {
		if (execute())
			throw new SQLException("The statement returned a result set", "HY000");
		return getUpdateCount();
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		checkOpen();
		return request.getNumberOfColumns() > 0 ? new InformixResultSet(this, request) : null;
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		checkOpen();
		if (parameterIndex < 1 || parameterIndex > parameters.length)
			throw connection.exceptions.newExceptionWithArgs(6125, new String[] { "parameterIndex" });
		parameters[parameterIndex - 1] = x;
	}

	@Override
	public void clearParameters() {
		Arrays.fill(parameters, null);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		setObject(parameterIndex, x);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		setObject(parameterIndex, x);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		setObject(parameterIndex, null);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		setObject(parameterIndex, null);
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		setObject(parameterIndex, x);
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		setObject(parameterIndex, x);
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		setObject(parameterIndex, x);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		setObject(parameterIndex, x);
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		setObject(parameterIndex, x);
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		setObject(parameterIndex, x);
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		setObject(parameterIndex, x);
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		setObject(parameterIndex, x);
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		setObject(parameterIndex, x);
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		setObject(parameterIndex, value);
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		setObject(parameterIndex, x);
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		setObject(parameterIndex, x);
	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		setObject(parameterIndex, x == null ? null : new Date(inDefaultZone(x.getTime(), cal)));
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		setObject(parameterIndex, x);
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		setObject(parameterIndex, x == null ? null : new Time(inDefaultZone(x.getTime(), cal)));
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		setObject(parameterIndex, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		Timestamp t = x == null ? null : new Timestamp(inDefaultZone(x.getTime(), cal));
		if (t != null)
			t.setNanos(x.getNanos());
		setObject(parameterIndex, t);
	}

	/** The instant whose wall clock in the default zone is that of millis in the calendar's zone. */
	private static long inDefaultZone(long millis, Calendar cal) {
		if (cal == null)
			return millis;
		return millis + cal.getTimeZone().getOffset(millis) - java.util.TimeZone.getDefault().getOffset(millis);
	}

	private static SQLException notSupported(String what) {
		return new SQLFeatureNotSupportedException(what + " parameters are not supported by this driver", "0A000");
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw notSupported("Stream");
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw notSupported("Stream");
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		throw notSupported("Stream");
	}

	@Override
	@Deprecated
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw notSupported("Stream");
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw notSupported("Stream");
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw notSupported("Stream");
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		throw notSupported("Stream");
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		throw notSupported("Stream");
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		throw notSupported("Stream");
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		throw notSupported("Stream");
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		throw notSupported("Stream");
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		throw notSupported("Stream");
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		throw notSupported("Ref");
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		throw notSupported("Large object");
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		throw notSupported("Large object");
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		throw notSupported("Large object");
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		throw notSupported("Large object");
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw notSupported("Large object");
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		throw notSupported("Large object");
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		throw notSupported("Large object");
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw notSupported("Large object");
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		throw notSupported("Large object");
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		throw notSupported("Array");
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		throw notSupported("URL");
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw notSupported("Row id");
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		throw notSupported("XML");
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw new SQLFeatureNotSupportedException("Parameter metadata is not supported by this driver", "0A000");
	}

	@Override
	public void addBatch() throws SQLException {
		throw new SQLFeatureNotSupportedException("Batches are not supported by this driver", "0A000");
	}
}
