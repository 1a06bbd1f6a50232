package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The result set of a statement over the rows of a cursor: values are read as the BaseData of
 * their column. It is read only (CONCUR_READ_ONLY); the update methods fail with SQLState 42000.
 */
public class ResultSetImpl extends BaseResultSet implements ResultSet {
  public StatementImpl statement;
  private boolean wasNull;
  private boolean closed;

  /** Made by name for the reflective creator; initResultSet sets it up. */
  public ResultSetImpl() {
  }

  public ResultSetImpl(StatementImpl statement, ColumnSet columnSet, ResultCursor cursor) throws SQLException {
    initResultSet(statement, columnSet, cursor);
  }

  public void initResultSet(StatementImpl statement, ColumnSet columnSet, ResultCursor cursor) throws SQLException {
    this.statement = statement;
    this.errorHandler = statement;
    this.connection = statement.connection;
    this.columns = columnSet;
    this.rows = cursor;
  }

  private BaseExceptions ex() {
    return connection.exceptions;
  }

  private void checkOpen() throws SQLException {
    if (closed || rows == null)
      throw ex().createException(6009, null, "HY010");
  }

  private BaseData value(int column) throws SQLException {
    checkOpen();
    if (rows.currentRow < 1 || (rows.rowCount >= 0 && rows.currentRow > rows.rowCount))
      throw ex().createException(6011, null, "24000");
    if (column < 1 || column > rows.getColumnCount())
      throw ex().createException(6006, new String[]{Integer.toString(column)}, "07009");
    BaseData d = rows.getData(column, 0);
    wasNull = d == null || d.isNull();
    return d;
  }

  private int maxSize() {
    return statement.maxFieldSize > 0 ? statement.maxFieldSize : -1;
  }

  private SQLException readOnly() {
    return ex().createException(6017, null, "42000");
  }

  @Override
  public boolean next() throws SQLException {
    checkOpen();
    if (statement.maxRows > 0 && rows.currentRow >= statement.maxRows)
      return false;
    return rows.next();
  }

  @Override
  public void close() throws SQLException {
    if (closed)
      return;
    closed = true;
    rows.close();
    if (statement.isCloseOnCompletion())
      statement.close();
  }

  @Override
  public boolean wasNull() throws SQLException {
    return wasNull;
  }

  @Override
  public String getString(int i) throws SQLException {
    BaseData d = value(i);
    return wasNull ? null : d.getString(maxSize(), ex());
  }

  @Override
  public boolean getBoolean(int i) throws SQLException {
    BaseData d = value(i);
    return !wasNull && d.getBoolean(ex());
  }

  @Override
  public byte getByte(int i) throws SQLException {
    BaseData d = value(i);
    return wasNull ? 0 : d.getByte(ex());
  }

  @Override
  public short getShort(int i) throws SQLException {
    BaseData d = value(i);
    return wasNull ? 0 : d.getShort(ex());
  }

  @Override
  public int getInt(int i) throws SQLException {
    BaseData d = value(i);
    return wasNull ? 0 : d.getInt(ex());
  }

  @Override
  public long getLong(int i) throws SQLException {
    BaseData d = value(i);
    return wasNull ? 0 : d.getLong(ex());
  }

  @Override
  public float getFloat(int i) throws SQLException {
    BaseData d = value(i);
    return wasNull ? 0 : d.getFloat(ex());
  }

  @Override
  public double getDouble(int i) throws SQLException {
    BaseData d = value(i);
    return wasNull ? 0 : d.getDouble(ex());
  }

  @Override
  @SuppressWarnings("deprecation")
  public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
    BigDecimal v = getBigDecimal(i);
    return v == null ? null : v.setScale(scale, java.math.RoundingMode.HALF_UP);
  }

  @Override
  public BigDecimal getBigDecimal(int i) throws SQLException {
    BaseData d = value(i);
    return wasNull ? null : d.getBigDecimal(ex());
  }

  @Override
  public byte[] getBytes(int i) throws SQLException {
    BaseData d = value(i);
    return wasNull ? null : d.getBytes(maxSize(), null, ex());
  }

  @Override
  public Date getDate(int i) throws SQLException {
    BaseData d = value(i);
    return wasNull ? null : d.getDate(maxSize(), ex());
  }

  @Override
  public Time getTime(int i) throws SQLException {
    BaseData d = value(i);
    return wasNull ? null : d.getTime(maxSize(), ex());
  }

  @Override
  public Timestamp getTimestamp(int i) throws SQLException {
    BaseData d = value(i);
    return wasNull ? null : d.getTimestamp(ex());
  }

  @Override
  public Date getDate(int i, Calendar cal) throws SQLException {
    BaseData d = value(i);
    return wasNull ? null : d.getDate(maxSize(), cal, ex());
  }

  @Override
  public Time getTime(int i, Calendar cal) throws SQLException {
    BaseData d = value(i);
    return wasNull ? null : d.getTime(maxSize(), cal, ex());
  }

  @Override
  public Timestamp getTimestamp(int i, Calendar cal) throws SQLException {
    BaseData d = value(i);
    return wasNull ? null : d.getTimestamp(cal, ex());
  }

  @Override
  public InputStream getAsciiStream(int i) throws SQLException {
    BaseData d = value(i);
    return wasNull ? null : d.getAsciiStream(maxSize(), connection, ex());
  }

  @Override
  @SuppressWarnings("deprecation")
  public InputStream getUnicodeStream(int i) throws SQLException {
    String s = getString(i);
    return s == null ? null : new java.io.ByteArrayInputStream(s.getBytes(java.nio.charset.StandardCharsets.UTF_16BE));
  }

  @Override
  public InputStream getBinaryStream(int i) throws SQLException {
    BaseData d = value(i);
    return wasNull ? null : d.getBinaryStream(maxSize(), connection, ex());
  }

  @Override
  public Reader getCharacterStream(int i) throws SQLException {
    BaseData d = value(i);
    return wasNull ? null : d.getCharacterStream(maxSize(), connection, ex());
  }

  @Override
  public Object getObject(int i) throws SQLException {
    BaseData d = value(i);
    return wasNull ? null : d.getJdbcObject();
  }

  @Override
  public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
    return getObject(i);
  }

  @Override
  public <T> T getObject(int i, Class<T> type) throws SQLException {
    Object v;
    if (type == String.class) v = getString(i);
    else if (type == Integer.class) v = getInt(i);
    else if (type == Long.class) v = getLong(i);
    else if (type == Short.class) v = getShort(i);
    else if (type == Byte.class) v = getByte(i);
    else if (type == Boolean.class) v = getBoolean(i);
    else if (type == Double.class) v = getDouble(i);
    else if (type == Float.class) v = getFloat(i);
    else if (type == BigDecimal.class) v = getBigDecimal(i);
    else if (type == Date.class) v = getDate(i);
    else if (type == Time.class) v = getTime(i);
    else if (type == Timestamp.class) v = getTimestamp(i);
    else if (type == byte[].class) v = getBytes(i);
    else if (type == Blob.class) v = getBlob(i);
    else if (type == Clob.class) v = getClob(i);
    else v = getObject(i);
    if (wasNull)
      return null;
    if (!type.isInstance(v))
      throw ex().createException(6024, new String[]{type.getName()}, "22018");
    return type.cast(v);
  }

  @Override
  public Blob getBlob(int i) throws SQLException {
    BaseData d = value(i);
    return wasNull ? null : d.getBlob(connection, ex());
  }

  @Override
  public Clob getClob(int i) throws SQLException {
    BaseData d = value(i);
    return wasNull ? null : d.getClob(connection, ex());
  }

  @Override
  public int findColumn(String label) throws SQLException {
    checkOpen();
    int i = columns.findColumnIndex(label);
    if (i < 1)
      throw ex().createException(6006, new String[]{label}, "42S22");
    return i;
  }

  @Override public String getString(String c) throws SQLException { return getString(findColumn(c)); }
  @Override public boolean getBoolean(String c) throws SQLException { return getBoolean(findColumn(c)); }
  @Override public byte getByte(String c) throws SQLException { return getByte(findColumn(c)); }
  @Override public short getShort(String c) throws SQLException { return getShort(findColumn(c)); }
  @Override public int getInt(String c) throws SQLException { return getInt(findColumn(c)); }
  @Override public long getLong(String c) throws SQLException { return getLong(findColumn(c)); }
  @Override public float getFloat(String c) throws SQLException { return getFloat(findColumn(c)); }
  @Override public double getDouble(String c) throws SQLException { return getDouble(findColumn(c)); }
  @Override @SuppressWarnings("deprecation") public BigDecimal getBigDecimal(String c, int scale) throws SQLException { return getBigDecimal(findColumn(c), scale); }
  @Override public byte[] getBytes(String c) throws SQLException { return getBytes(findColumn(c)); }
  @Override public Date getDate(String c) throws SQLException { return getDate(findColumn(c)); }
  @Override public Time getTime(String c) throws SQLException { return getTime(findColumn(c)); }
  @Override public Timestamp getTimestamp(String c) throws SQLException { return getTimestamp(findColumn(c)); }
  @Override public InputStream getAsciiStream(String c) throws SQLException { return getAsciiStream(findColumn(c)); }
  @Override @SuppressWarnings("deprecation") public InputStream getUnicodeStream(String c) throws SQLException { return getUnicodeStream(findColumn(c)); }
  @Override public InputStream getBinaryStream(String c) throws SQLException { return getBinaryStream(findColumn(c)); }
  @Override public Object getObject(String c) throws SQLException { return getObject(findColumn(c)); }
  @Override public Reader getCharacterStream(String c) throws SQLException { return getCharacterStream(findColumn(c)); }
  @Override public BigDecimal getBigDecimal(String c) throws SQLException { return getBigDecimal(findColumn(c)); }
  @Override public Object getObject(String c, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(c), map); }
  @Override public Blob getBlob(String c) throws SQLException { return getBlob(findColumn(c)); }
  @Override public Clob getClob(String c) throws SQLException { return getClob(findColumn(c)); }
  @Override public Date getDate(String c, Calendar cal) throws SQLException { return getDate(findColumn(c), cal); }
  @Override public Time getTime(String c, Calendar cal) throws SQLException { return getTime(findColumn(c), cal); }
  @Override public Timestamp getTimestamp(String c, Calendar cal) throws SQLException { return getTimestamp(findColumn(c), cal); }
  @Override public <T> T getObject(String c, Class<T> type) throws SQLException { return getObject(findColumn(c), type); }
  @Override public NClob getNClob(String c) throws SQLException { return getNClob(findColumn(c)); }
  @Override public SQLXML getSQLXML(String c) throws SQLException { return getSQLXML(findColumn(c)); }
  @Override public String getNString(String c) throws SQLException { return getNString(findColumn(c)); }
  @Override public Reader getNCharacterStream(String c) throws SQLException { return getNCharacterStream(findColumn(c)); }
  @Override public Ref getRef(String c) throws SQLException { return getRef(findColumn(c)); }
  @Override public Array getArray(String c) throws SQLException { return getArray(findColumn(c)); }
  @Override public java.net.URL getURL(String c) throws SQLException { return getURL(findColumn(c)); }
  @Override public RowId getRowId(String c) throws SQLException { return getRowId(findColumn(c)); }

  @Override public String getNString(int i) throws SQLException { return getString(i); }
  @Override public Reader getNCharacterStream(int i) throws SQLException { return getCharacterStream(i); }

  @Override public NClob getNClob(int i) throws SQLException { throw new SQLFeatureNotSupportedException("NClob", "0A000"); }

  /** The column's XML as a readable SQLXML holding its text. */
  @Override
  public SQLXML getSQLXML(int i) throws SQLException {
    BaseData d = value(i);
    if (wasNull)
      return null;
    SqlXmlValue xml = new SqlXmlValue(ex());
    xml.setValue(d.getString(-1, ex()));
    return xml;
  }
  @Override public Ref getRef(int i) throws SQLException { throw new SQLFeatureNotSupportedException("Ref", "0A000"); }
  @Override public Array getArray(int i) throws SQLException { throw new SQLFeatureNotSupportedException("Array", "0A000"); }
  @Override public RowId getRowId(int i) throws SQLException { throw new SQLFeatureNotSupportedException("RowId", "0A000"); }

  @Override
  public java.net.URL getURL(int i) throws SQLException {
    String s = getString(i);
    try {
      return s == null ? null : new java.net.URL(s);
    } catch (java.net.MalformedURLException e) {
      throw ex().createException(6024, new String[]{s}, "22018");
    }
  }

  @Override
  public SQLWarning getWarnings() throws SQLException {
    checkOpen();
    return statement.warnings.getWarnings();
  }

  @Override
  public void clearWarnings() throws SQLException {
    statement.warnings.clearWarnings();
  }

  @Override
  public String getCursorName() throws SQLException {
    throw new SQLFeatureNotSupportedException("positioned updates", "0A000");
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException {
    checkOpen();
    return ConnectionFactory.creator.createResultSetMetaData(this, ex());
  }

  @Override public boolean isBeforeFirst() throws SQLException { checkOpen(); return rows.currentRow == 0 && rows.rowCount != 0; }
  @Override public boolean isAfterLast() throws SQLException { checkOpen(); return rows.rowCount > 0 && rows.currentRow > rows.rowCount; }
  @Override public boolean isFirst() throws SQLException { checkOpen(); return rows.currentRow == 1; }
  @Override public boolean isLast() throws SQLException { checkOpen(); return rows.rowCount > 0 && rows.currentRow == rows.rowCount; }

  private void scrollable() throws SQLException {
    checkOpen();
    if (rows.getCursorType() == TYPE_FORWARD_ONLY)
      throw ex().createException(6014, null, "HY106");
  }

  @Override public void beforeFirst() throws SQLException { scrollable(); rows.currentRow = 0; }
  @Override public void afterLast() throws SQLException { scrollable(); rows.currentRow = rows.rowCount + 1; }
  @Override public boolean first() throws SQLException { return absolute(1); }
  @Override public boolean last() throws SQLException { return absolute(-1); }
  @Override public int getRow() throws SQLException { checkOpen(); return rows.rowCount >= 0 && rows.currentRow > rows.rowCount ? 0 : rows.currentRow; }

  @Override
  public boolean absolute(int row) throws SQLException {
    scrollable();
    int target = row >= 0 ? row : rows.rowCount + 1 + row;
    rows.currentRow = Math.max(0, Math.min(target, rows.rowCount + 1));
    return rows.currentRow >= 1 && rows.currentRow <= rows.rowCount;
  }

  @Override public boolean relative(int n) throws SQLException { return absolute(Math.max(0, rows.currentRow + n)); }
  @Override public boolean previous() throws SQLException { return relative(-1); }
  @Override public void setFetchDirection(int direction) throws SQLException { statement.setFetchDirection(direction); }
  @Override public int getFetchDirection() throws SQLException { return statement.getFetchDirection(); }
  @Override public void setFetchSize(int rows) throws SQLException { statement.setFetchSize(rows); }
  @Override public int getFetchSize() throws SQLException { return statement.getFetchSize(); }
  @Override public int getType() throws SQLException { checkOpen(); return rows.getCursorType(); }
  @Override public int getConcurrency() throws SQLException { checkOpen(); return rows.getConcurrency(); }
  @Override public int getHoldability() throws SQLException { return statement.getResultSetHoldability(); }
  @Override public boolean isClosed() { return closed; }
  @Override public Statement getStatement() throws SQLException { return statement; }
  @Override public boolean rowUpdated() throws SQLException { return false; }
  @Override public boolean rowInserted() throws SQLException { return false; }
  @Override public boolean rowDeleted() throws SQLException { return false; }

  @Override public void updateNull(int i) throws SQLException { throw readOnly(); }
  @Override public void updateBoolean(int i, boolean x) throws SQLException { throw readOnly(); }
  @Override public void updateByte(int i, byte x) throws SQLException { throw readOnly(); }
  @Override public void updateShort(int i, short x) throws SQLException { throw readOnly(); }
  @Override public void updateInt(int i, int x) throws SQLException { throw readOnly(); }
  @Override public void updateLong(int i, long x) throws SQLException { throw readOnly(); }
  @Override public void updateFloat(int i, float x) throws SQLException { throw readOnly(); }
  @Override public void updateDouble(int i, double x) throws SQLException { throw readOnly(); }
  @Override public void updateBigDecimal(int i, BigDecimal x) throws SQLException { throw readOnly(); }
  @Override public void updateString(int i, String x) throws SQLException { throw readOnly(); }
  @Override public void updateBytes(int i, byte[] x) throws SQLException { throw readOnly(); }
  @Override public void updateDate(int i, Date x) throws SQLException { throw readOnly(); }
  @Override public void updateTime(int i, Time x) throws SQLException { throw readOnly(); }
  @Override public void updateTimestamp(int i, Timestamp x) throws SQLException { throw readOnly(); }
  @Override public void updateAsciiStream(int i, InputStream x, int l) throws SQLException { throw readOnly(); }
  @Override public void updateBinaryStream(int i, InputStream x, int l) throws SQLException { throw readOnly(); }
  @Override public void updateCharacterStream(int i, Reader x, int l) throws SQLException { throw readOnly(); }
  @Override public void updateObject(int i, Object x, int s) throws SQLException { throw readOnly(); }
  @Override public void updateObject(int i, Object x) throws SQLException { throw readOnly(); }
  @Override public void updateNull(String c) throws SQLException { throw readOnly(); }
  @Override public void updateBoolean(String c, boolean x) throws SQLException { throw readOnly(); }
  @Override public void updateByte(String c, byte x) throws SQLException { throw readOnly(); }
  @Override public void updateShort(String c, short x) throws SQLException { throw readOnly(); }
  @Override public void updateInt(String c, int x) throws SQLException { throw readOnly(); }
  @Override public void updateLong(String c, long x) throws SQLException { throw readOnly(); }
  @Override public void updateFloat(String c, float x) throws SQLException { throw readOnly(); }
  @Override public void updateDouble(String c, double x) throws SQLException { throw readOnly(); }
  @Override public void updateBigDecimal(String c, BigDecimal x) throws SQLException { throw readOnly(); }
  @Override public void updateString(String c, String x) throws SQLException { throw readOnly(); }
  @Override public void updateBytes(String c, byte[] x) throws SQLException { throw readOnly(); }
  @Override public void updateDate(String c, Date x) throws SQLException { throw readOnly(); }
  @Override public void updateTime(String c, Time x) throws SQLException { throw readOnly(); }
  @Override public void updateTimestamp(String c, Timestamp x) throws SQLException { throw readOnly(); }
  @Override public void updateAsciiStream(String c, InputStream x, int l) throws SQLException { throw readOnly(); }
  @Override public void updateBinaryStream(String c, InputStream x, int l) throws SQLException { throw readOnly(); }
  @Override public void updateCharacterStream(String c, Reader x, int l) throws SQLException { throw readOnly(); }
  @Override public void updateObject(String c, Object x, int s) throws SQLException { throw readOnly(); }
  @Override public void updateObject(String c, Object x) throws SQLException { throw readOnly(); }
  @Override public void insertRow() throws SQLException { throw readOnly(); }
  @Override public void updateRow() throws SQLException { throw readOnly(); }
  @Override public void deleteRow() throws SQLException { throw readOnly(); }
  @Override public void refreshRow() throws SQLException { throw readOnly(); }
  @Override public void cancelRowUpdates() throws SQLException { throw readOnly(); }
  @Override public void moveToInsertRow() throws SQLException { throw readOnly(); }
  @Override public void moveToCurrentRow() throws SQLException { throw readOnly(); }
  @Override public void updateRef(int i, Ref x) throws SQLException { throw readOnly(); }
  @Override public void updateRef(String c, Ref x) throws SQLException { throw readOnly(); }
  @Override public void updateBlob(int i, Blob x) throws SQLException { throw readOnly(); }
  @Override public void updateBlob(String c, Blob x) throws SQLException { throw readOnly(); }
  @Override public void updateClob(int i, Clob x) throws SQLException { throw readOnly(); }
  @Override public void updateClob(String c, Clob x) throws SQLException { throw readOnly(); }
  @Override public void updateArray(int i, Array x) throws SQLException { throw readOnly(); }
  @Override public void updateArray(String c, Array x) throws SQLException { throw readOnly(); }
  @Override public void updateRowId(int i, RowId x) throws SQLException { throw readOnly(); }
  @Override public void updateRowId(String c, RowId x) throws SQLException { throw readOnly(); }
  @Override public void updateNString(int i, String x) throws SQLException { throw readOnly(); }
  @Override public void updateNString(String c, String x) throws SQLException { throw readOnly(); }
  @Override public void updateNClob(int i, NClob x) throws SQLException { throw readOnly(); }
  @Override public void updateNClob(String c, NClob x) throws SQLException { throw readOnly(); }
  @Override public void updateSQLXML(int i, SQLXML x) throws SQLException { throw readOnly(); }
  @Override public void updateSQLXML(String c, SQLXML x) throws SQLException { throw readOnly(); }
  @Override public void updateNCharacterStream(int i, Reader x, long l) throws SQLException { throw readOnly(); }
  @Override public void updateNCharacterStream(String c, Reader x, long l) throws SQLException { throw readOnly(); }
  @Override public void updateAsciiStream(int i, InputStream x, long l) throws SQLException { throw readOnly(); }
  @Override public void updateBinaryStream(int i, InputStream x, long l) throws SQLException { throw readOnly(); }
  @Override public void updateCharacterStream(int i, Reader x, long l) throws SQLException { throw readOnly(); }
  @Override public void updateAsciiStream(String c, InputStream x, long l) throws SQLException { throw readOnly(); }
  @Override public void updateBinaryStream(String c, InputStream x, long l) throws SQLException { throw readOnly(); }
  @Override public void updateCharacterStream(String c, Reader x, long l) throws SQLException { throw readOnly(); }
  @Override public void updateBlob(int i, InputStream x, long l) throws SQLException { throw readOnly(); }
  @Override public void updateBlob(String c, InputStream x, long l) throws SQLException { throw readOnly(); }
  @Override public void updateClob(int i, Reader x, long l) throws SQLException { throw readOnly(); }
  @Override public void updateClob(String c, Reader x, long l) throws SQLException { throw readOnly(); }
  @Override public void updateNClob(int i, Reader x, long l) throws SQLException { throw readOnly(); }
  @Override public void updateNClob(String c, Reader x, long l) throws SQLException { throw readOnly(); }
  @Override public void updateNCharacterStream(int i, Reader x) throws SQLException { throw readOnly(); }
  @Override public void updateNCharacterStream(String c, Reader x) throws SQLException { throw readOnly(); }
  @Override public void updateAsciiStream(int i, InputStream x) throws SQLException { throw readOnly(); }
  @Override public void updateBinaryStream(int i, InputStream x) throws SQLException { throw readOnly(); }
  @Override public void updateCharacterStream(int i, Reader x) throws SQLException { throw readOnly(); }
  @Override public void updateAsciiStream(String c, InputStream x) throws SQLException { throw readOnly(); }
  @Override public void updateBinaryStream(String c, InputStream x) throws SQLException { throw readOnly(); }
  @Override public void updateCharacterStream(String c, Reader x) throws SQLException { throw readOnly(); }
  @Override public void updateBlob(int i, InputStream x) throws SQLException { throw readOnly(); }
  @Override public void updateBlob(String c, InputStream x) throws SQLException { throw readOnly(); }
  @Override public void updateClob(int i, Reader x) throws SQLException { throw readOnly(); }
  @Override public void updateClob(String c, Reader x) throws SQLException { throw readOnly(); }
  @Override public void updateNClob(int i, Reader x) throws SQLException { throw readOnly(); }
  @Override public void updateNClob(String c, Reader x) throws SQLException { throw readOnly(); }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (!iface.isInstance(this))
      throw new SQLException("Cannot unwrap to " + iface.getName(), "HY000");
    return iface.cast(this);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) {
    return iface.isInstance(this);
  }
}
