package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A statement prepared from its SQL: query holds the text and its parse, columns the described
 * result columns; columnNames are the columns whose generated keys are asked for. The parameter
 * values are kept with their java.sql.Types and given to the product's ClientContext at execution.
 */
public class BasePreparedStatement extends StatementImpl implements PreparedStatement {
  public ColumnSet columns;
  public boolean isCall;
  public String[] columnNames;
  protected Object[] values;
  protected int[] types;
  private List<Object[][]> batchRows;

  /** Made by name for the reflective creator; initPreparedStatement sets it up. */
  public BasePreparedStatement() {
  }

  public BasePreparedStatement(BaseConnection conn, String sql, int type, int concurrency, int holdability,
      boolean isCall, ColumnSet columnSet, String[] columnNames) throws SQLException {
    initPreparedStatement(conn, sql, type, concurrency, holdability, isCall, columnSet, columnNames);
  }

  public void initPreparedStatement(BaseConnection conn, String sql, int type, int concurrency, int holdability,
      boolean isCall, ColumnSet columnSet, String[] columnNames) throws SQLException {
    initStatement(conn, type, concurrency, holdability, true);
    this.isCall = isCall;
    this.columns = columnSet;
    this.columnNames = columnNames;
    SqlStatement parsed = new SqlStatement(sql, SqlStatement.FLAG_ONE, true, conn.context, conn.exceptions);
    this.query = new PreparedQuery(sql, parsed);
    int count = parsed.getParameterCount();
    this.values = new Object[count];
    this.types = new int[count];
  }

  /** Keeps the value of parameter index (from 1) with its java.sql.Types code. */
  protected void set(int index, Object value, int sqlType) throws SQLException {
    checkOpen();
    if (index < 1 || index > values.length)
      throw connection.exceptions.createException(6006, new String[]{Integer.toString(index)}, "07009");
    values[index - 1] = value;
    // a NULL of no type (OTHER, NULL) goes as a VARCHAR NULL; type 0 with no value is "not set"
    types[index - 1] = value == null && (sqlType == Types.OTHER || sqlType == Types.NULL) ? Types.VARCHAR : sqlType;
  }

  /** Every parameter needs a value, except the OUT parameters of a call. */
  private void checkSet() throws SQLException {
    for (int i = 0; i < types.length; i++)
      if (types[i] == 0 && values[i] == null && (outputTypes == null || outputTypes[i] == 0))
        throw connection.exceptions.createException(6012, new String[]{Integer.toString(i + 1)}, "07002");
  }

  @Override
  public ResultSet executeQuery() throws SQLException {
    checkSet();
    if (!run(query.sql, values.clone(), types.clone()))
      throw connection.exceptions.createException(6016, null, "07000");
    return getResultSet();
  }

  @Override
  public int executeUpdate() throws SQLException {
    checkSet();
    run(query.sql, values.clone(), types.clone());
    return Math.max(updateCount, 0);
  }

  @Override
  public boolean execute() throws SQLException {
    checkSet();
    return run(query.sql, values.clone(), types.clone());
  }

  @Override
  public void addBatch() throws SQLException {
    checkSet();
    if (batchRows == null)
      batchRows = new ArrayList<>();
    batchRows.add(new Object[][]{values.clone(), {types.clone()}});
  }

  @Override
  public void clearBatch() throws SQLException {
    batchRows = null;
    super.clearBatch();
  }

  /** Runs the statement once per batched row of values. */
  @Override
  public int[] executeBatch() throws SQLException {
    List<Object[][]> rows = batchRows == null ? new ArrayList<>() : batchRows;
    batchRows = null;
    int[] counts = new int[rows.size()];
    for (int i = 0; i < counts.length; i++) {
      run(query.sql, rows.get(i)[0], (int[]) rows.get(i)[1][0]);
      counts[i] = Math.max(updateCount, 0);
    }
    return counts;
  }

  @Override
  public void clearParameters() throws SQLException {
    checkOpen();
    java.util.Arrays.fill(values, null);
    java.util.Arrays.fill(types, 0);
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException {
    checkOpen();
    return columns == null ? null : ConnectionFactory.creator.createResultSetMetaData(this, connection.exceptions);
  }

  /** The parameters as far as they are known on the client: their count and the types bound. */
  @Override
  public ParameterMetaData getParameterMetaData() throws SQLException {
    checkOpen();
    ParameterRow row = new ParameterRow(values.length, connection.exceptions, connection);
    for (int i = 0; i < values.length; i++) {
      if (types[i] != 0) {
        ColumnValue value = new ColumnValue(connection);
        value.sqlType = types[i];
        row.setValue(i + 1, 1, value);
      }
    }
    return ConnectionFactory.creator.createParameterMetaData(row);
  }

  private static byte[] readAll(InputStream in, long length) throws SQLException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      long left = length < 0 ? Long.MAX_VALUE : length;
      for (int n; left > 0 && (n = in.read(chunk, 0, (int) Math.min(chunk.length, left))) != -1; left -= n)
        out.write(chunk, 0, n);
      return out.toByteArray();
    } catch (IOException e) {
      throw new SQLException(e.getMessage(), "HY000", e);
    }
  }

  private static String readAll(Reader in, long length) throws SQLException {
    try {
      StringBuilder out = new StringBuilder();
      char[] chunk = new char[8192];
      long left = length < 0 ? Long.MAX_VALUE : length;
      for (int n; left > 0 && (n = in.read(chunk, 0, (int) Math.min(chunk.length, left))) != -1; left -= n)
        out.append(chunk, 0, n);
      return out.toString();
    } catch (IOException e) {
      throw new SQLException(e.getMessage(), "HY000", e);
    }
  }

  @Override public void setNull(int i, int sqlType) throws SQLException { set(i, null, sqlType); }
  @Override public void setNull(int i, int sqlType, String typeName) throws SQLException { set(i, null, sqlType); }
  @Override public void setBoolean(int i, boolean x) throws SQLException { set(i, x, Types.BOOLEAN); }
  @Override public void setByte(int i, byte x) throws SQLException { set(i, x, Types.TINYINT); }
  @Override public void setShort(int i, short x) throws SQLException { set(i, x, Types.SMALLINT); }
  @Override public void setInt(int i, int x) throws SQLException { set(i, x, Types.INTEGER); }
  @Override public void setLong(int i, long x) throws SQLException { set(i, x, Types.BIGINT); }
  @Override public void setFloat(int i, float x) throws SQLException { set(i, x, Types.REAL); }
  @Override public void setDouble(int i, double x) throws SQLException { set(i, x, Types.DOUBLE); }
  @Override public void setBigDecimal(int i, BigDecimal x) throws SQLException { set(i, x, Types.DECIMAL); }
  @Override public void setString(int i, String x) throws SQLException { set(i, x, Types.VARCHAR); }
  @Override public void setNString(int i, String x) throws SQLException { set(i, x, Types.VARCHAR); }
  @Override public void setBytes(int i, byte[] x) throws SQLException { set(i, x, Types.VARBINARY); }
  @Override public void setDate(int i, Date x) throws SQLException { set(i, x, Types.DATE); }
  @Override public void setTime(int i, Time x) throws SQLException { set(i, x, Types.TIME); }
  @Override public void setTimestamp(int i, Timestamp x) throws SQLException { set(i, x, Types.TIMESTAMP); }
  @Override public void setDate(int i, Date x, Calendar cal) throws SQLException { set(i, x == null ? null : new Date(inDefaultZone(x.getTime(), cal)), Types.DATE); }
  @Override public void setTime(int i, Time x, Calendar cal) throws SQLException { set(i, x == null ? null : new Time(inDefaultZone(x.getTime(), cal)), Types.TIME); }
  @Override public void setTimestamp(int i, Timestamp x, Calendar cal) throws SQLException {
    Timestamp t = x == null ? null : new Timestamp(inDefaultZone(x.getTime(), cal));
    if (t != null) t.setNanos(x.getNanos());
    set(i, t, Types.TIMESTAMP);
  }
  /** The instant whose wall clock in the default zone is that of millis in the calendar's zone. */
  private static long inDefaultZone(long millis, Calendar cal) {
    return cal == null ? millis : millis + cal.getTimeZone().getOffset(millis) - java.util.TimeZone.getDefault().getOffset(millis);
  }
  @Override public void setURL(int i, URL x) throws SQLException { set(i, x == null ? null : x.toString(), Types.VARCHAR); }
  @Override public void setBlob(int i, Blob x) throws SQLException { set(i, x, Types.BLOB); }
  @Override public void setClob(int i, Clob x) throws SQLException { set(i, x, Types.CLOB); }
  @Override public void setNClob(int i, NClob x) throws SQLException { set(i, x, Types.CLOB); }
  @Override public void setAsciiStream(int i, InputStream x, int l) throws SQLException { setAsciiStream(i, x, (long) l); }
  @Override @SuppressWarnings("deprecation") public void setUnicodeStream(int i, InputStream x, int l) throws SQLException { set(i, x == null ? null : new String(readAll(x, l), java.nio.charset.StandardCharsets.UTF_16BE), Types.LONGVARCHAR); }
  @Override public void setBinaryStream(int i, InputStream x, int l) throws SQLException { setBinaryStream(i, x, (long) l); }
  @Override public void setCharacterStream(int i, Reader x, int l) throws SQLException { setCharacterStream(i, x, (long) l); }
  @Override public void setAsciiStream(int i, InputStream x, long l) throws SQLException { set(i, x == null ? null : new String(readAll(x, l), java.nio.charset.StandardCharsets.US_ASCII), Types.LONGVARCHAR); }
  @Override public void setBinaryStream(int i, InputStream x, long l) throws SQLException { set(i, x == null ? null : readAll(x, l), Types.LONGVARBINARY); }
  @Override public void setCharacterStream(int i, Reader x, long l) throws SQLException { set(i, x == null ? null : readAll(x, l), Types.LONGVARCHAR); }
  @Override public void setNCharacterStream(int i, Reader x, long l) throws SQLException { setCharacterStream(i, x, l); }
  @Override public void setAsciiStream(int i, InputStream x) throws SQLException { setAsciiStream(i, x, -1L); }
  @Override public void setBinaryStream(int i, InputStream x) throws SQLException { setBinaryStream(i, x, -1L); }
  @Override public void setCharacterStream(int i, Reader x) throws SQLException { setCharacterStream(i, x, -1L); }
  @Override public void setNCharacterStream(int i, Reader x) throws SQLException { setCharacterStream(i, x, -1L); }
  @Override public void setClob(int i, Reader x, long l) throws SQLException { set(i, x == null ? null : readAll(x, l), Types.CLOB); }
  @Override public void setClob(int i, Reader x) throws SQLException { setClob(i, x, -1L); }
  @Override public void setNClob(int i, Reader x, long l) throws SQLException { setClob(i, x, l); }
  @Override public void setNClob(int i, Reader x) throws SQLException { setClob(i, x, -1L); }
  @Override public void setBlob(int i, InputStream x, long l) throws SQLException { set(i, x == null ? null : readAll(x, l), Types.BLOB); }
  @Override public void setBlob(int i, InputStream x) throws SQLException { setBlob(i, x, -1L); }
  @Override public void setObject(int i, Object x, int targetType) throws SQLException { set(i, x, targetType); }
  @Override public void setObject(int i, Object x, int targetType, int scale) throws SQLException { set(i, x instanceof BigDecimal ? ((BigDecimal) x).setScale(scale, java.math.RoundingMode.HALF_UP) : x, targetType); }

  /** The java.sql.Types code follows the value's class. */
  @Override
  public void setObject(int i, Object x) throws SQLException {
    int t = x == null ? Types.NULL : x instanceof String ? Types.VARCHAR : x instanceof Integer ? Types.INTEGER
        : x instanceof Long ? Types.BIGINT : x instanceof Short ? Types.SMALLINT : x instanceof Byte ? Types.TINYINT
        : x instanceof Boolean ? Types.BOOLEAN : x instanceof Double ? Types.DOUBLE : x instanceof Float ? Types.REAL
        : x instanceof BigDecimal ? Types.DECIMAL : x instanceof byte[] ? Types.VARBINARY : x instanceof Timestamp ? Types.TIMESTAMP
        : x instanceof Time ? Types.TIME : x instanceof Date ? Types.DATE : x instanceof Blob ? Types.BLOB
        : x instanceof Clob ? Types.CLOB : Types.OTHER;
    set(i, x, t);
  }

  @Override public void setRef(int i, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException("Ref", "0A000"); }
  @Override public void setArray(int i, Array x) throws SQLException { throw new SQLFeatureNotSupportedException("Array", "0A000"); }
  @Override public void setRowId(int i, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException("RowId", "0A000"); }
  @Override public void setSQLXML(int i, SQLXML x) throws SQLException { set(i, x == null ? null : x.getString(), Types.SQLXML); }

  @Override public ResultSet executeQuery(String sql) throws SQLException { throw connection.exceptions.createException(6013, null, "HY000"); }
  @Override public int executeUpdate(String sql) throws SQLException { throw connection.exceptions.createException(6013, null, "HY000"); }
  @Override public boolean execute(String sql) throws SQLException { throw connection.exceptions.createException(6013, null, "HY000"); }
  @Override public void addBatch(String sql) throws SQLException { throw connection.exceptions.createException(6013, null, "HY000"); }
}
