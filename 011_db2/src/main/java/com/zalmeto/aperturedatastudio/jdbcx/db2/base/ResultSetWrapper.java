package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A result set read through a connection handle, with the statement wrapper that made it, if any:
 * it works on the driver's result set while it and its handle are open.
 */
public class ResultSetWrapper implements ResultSet {
  public StatementWrapper statementWrapper;
  public ResultSet resultSet;
  public BaseConnectionWrapper connectionWrapper;
  private boolean closed;

  /** Made by name for the reflective creators; one of the init methods sets it up. */
  public ResultSetWrapper() {
  }

  public ResultSetWrapper(StatementWrapper statementWrapper, ResultSet resultSet,
      BaseConnectionWrapper connectionWrapper) throws SQLException {
    initResultSetWrapper(statementWrapper, resultSet, connectionWrapper);
  }

  public ResultSetWrapper(ResultSet resultSet, BaseConnectionWrapper connectionWrapper) throws SQLException {
    initFromResultSet(resultSet, connectionWrapper);
  }

  public void initResultSetWrapper(StatementWrapper statementWrapper, ResultSet resultSet,
      BaseConnectionWrapper connectionWrapper) throws SQLException {
    this.statementWrapper = statementWrapper;
    this.resultSet = resultSet;
    this.connectionWrapper = connectionWrapper;
  }

  public void initFromResultSet(ResultSet resultSet, BaseConnectionWrapper connectionWrapper) throws SQLException {
    initResultSetWrapper(null, resultSet, connectionWrapper);
  }

  public void init(StatementWrapper statementWrapper, ResultSet resultSet,
      BaseConnectionWrapper connectionWrapper) throws SQLException {
    initResultSetWrapper(statementWrapper, resultSet, connectionWrapper);
  }

  public void init(ResultSet resultSet, BaseConnectionWrapper connectionWrapper) throws SQLException {
    initFromResultSet(resultSet, connectionWrapper);
  }

  protected ResultSet resultSet() throws SQLException {
    if (closed || connectionWrapper.isClosed())
      throw new SQLException("The result set is closed", "HY010");
    return resultSet;
  }

  @Override
  public void close() throws SQLException {
    if (!closed) {
      closed = true;
      resultSet.close();
    }
  }

  @Override public boolean isClosed() throws SQLException { return closed || connectionWrapper.isClosed() || resultSet.isClosed(); }
  @Override public java.sql.Statement getStatement() throws SQLException { resultSet(); return statementWrapper; }
  @Override public <T> T unwrap(Class<T> iface) throws SQLException { return iface.isInstance(this) ? iface.cast(this) : resultSet.unwrap(iface); }
  @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this) || resultSet.isWrapperFor(iface); }

  @Override public <T> T getObject(int p0, java.lang.Class<T> p1) throws java.sql.SQLException { return resultSet().getObject(p0, p1); }
  @Override public <T> T getObject(java.lang.String p0, java.lang.Class<T> p1) throws java.sql.SQLException { return resultSet().getObject(p0, p1); }
  @Override public boolean absolute(int p0) throws java.sql.SQLException { return resultSet().absolute(p0); }
  @Override public boolean first() throws java.sql.SQLException { return resultSet().first(); }
  @Override public boolean getBoolean(int p0) throws java.sql.SQLException { return resultSet().getBoolean(p0); }
  @Override public boolean getBoolean(java.lang.String p0) throws java.sql.SQLException { return resultSet().getBoolean(p0); }
  @Override public boolean isAfterLast() throws java.sql.SQLException { return resultSet().isAfterLast(); }
  @Override public boolean isBeforeFirst() throws java.sql.SQLException { return resultSet().isBeforeFirst(); }
  @Override public boolean isFirst() throws java.sql.SQLException { return resultSet().isFirst(); }
  @Override public boolean isLast() throws java.sql.SQLException { return resultSet().isLast(); }
  @Override public boolean last() throws java.sql.SQLException { return resultSet().last(); }
  @Override public boolean next() throws java.sql.SQLException { return resultSet().next(); }
  @Override public boolean previous() throws java.sql.SQLException { return resultSet().previous(); }
  @Override public boolean relative(int p0) throws java.sql.SQLException { return resultSet().relative(p0); }
  @Override public boolean rowDeleted() throws java.sql.SQLException { return resultSet().rowDeleted(); }
  @Override public boolean rowInserted() throws java.sql.SQLException { return resultSet().rowInserted(); }
  @Override public boolean rowUpdated() throws java.sql.SQLException { return resultSet().rowUpdated(); }
  @Override public boolean wasNull() throws java.sql.SQLException { return resultSet().wasNull(); }
  @Override public byte getByte(int p0) throws java.sql.SQLException { return resultSet().getByte(p0); }
  @Override public byte getByte(java.lang.String p0) throws java.sql.SQLException { return resultSet().getByte(p0); }
  @Override public byte[] getBytes(int p0) throws java.sql.SQLException { return resultSet().getBytes(p0); }
  @Override public byte[] getBytes(java.lang.String p0) throws java.sql.SQLException { return resultSet().getBytes(p0); }
  @Override public double getDouble(int p0) throws java.sql.SQLException { return resultSet().getDouble(p0); }
  @Override public double getDouble(java.lang.String p0) throws java.sql.SQLException { return resultSet().getDouble(p0); }
  @Override public float getFloat(int p0) throws java.sql.SQLException { return resultSet().getFloat(p0); }
  @Override public float getFloat(java.lang.String p0) throws java.sql.SQLException { return resultSet().getFloat(p0); }
  @Override public int findColumn(java.lang.String p0) throws java.sql.SQLException { return resultSet().findColumn(p0); }
  @Override public int getConcurrency() throws java.sql.SQLException { return resultSet().getConcurrency(); }
  @Override public int getFetchDirection() throws java.sql.SQLException { return resultSet().getFetchDirection(); }
  @Override public int getFetchSize() throws java.sql.SQLException { return resultSet().getFetchSize(); }
  @Override public int getHoldability() throws java.sql.SQLException { return resultSet().getHoldability(); }
  @Override public int getInt(int p0) throws java.sql.SQLException { return resultSet().getInt(p0); }
  @Override public int getInt(java.lang.String p0) throws java.sql.SQLException { return resultSet().getInt(p0); }
  @Override public int getRow() throws java.sql.SQLException { return resultSet().getRow(); }
  @Override public int getType() throws java.sql.SQLException { return resultSet().getType(); }
  @Override public java.io.InputStream getAsciiStream(int p0) throws java.sql.SQLException { return resultSet().getAsciiStream(p0); }
  @Override public java.io.InputStream getAsciiStream(java.lang.String p0) throws java.sql.SQLException { return resultSet().getAsciiStream(p0); }
  @Override public java.io.InputStream getBinaryStream(int p0) throws java.sql.SQLException { return resultSet().getBinaryStream(p0); }
  @Override public java.io.InputStream getBinaryStream(java.lang.String p0) throws java.sql.SQLException { return resultSet().getBinaryStream(p0); }
  @Override public java.io.InputStream getUnicodeStream(int p0) throws java.sql.SQLException { return resultSet().getUnicodeStream(p0); }
  @Override public java.io.InputStream getUnicodeStream(java.lang.String p0) throws java.sql.SQLException { return resultSet().getUnicodeStream(p0); }
  @Override public java.io.Reader getCharacterStream(int p0) throws java.sql.SQLException { return resultSet().getCharacterStream(p0); }
  @Override public java.io.Reader getCharacterStream(java.lang.String p0) throws java.sql.SQLException { return resultSet().getCharacterStream(p0); }
  @Override public java.io.Reader getNCharacterStream(int p0) throws java.sql.SQLException { return resultSet().getNCharacterStream(p0); }
  @Override public java.io.Reader getNCharacterStream(java.lang.String p0) throws java.sql.SQLException { return resultSet().getNCharacterStream(p0); }
  @Override public java.lang.Object getObject(int p0) throws java.sql.SQLException { return resultSet().getObject(p0); }
  @Override public java.lang.Object getObject(int p0, java.util.Map<java.lang.String, java.lang.Class<?>> p1) throws java.sql.SQLException { return resultSet().getObject(p0, p1); }
  @Override public java.lang.Object getObject(java.lang.String p0) throws java.sql.SQLException { return resultSet().getObject(p0); }
  @Override public java.lang.Object getObject(java.lang.String p0, java.util.Map<java.lang.String, java.lang.Class<?>> p1) throws java.sql.SQLException { return resultSet().getObject(p0, p1); }
  @Override public java.lang.String getCursorName() throws java.sql.SQLException { return resultSet().getCursorName(); }
  @Override public java.lang.String getNString(int p0) throws java.sql.SQLException { return resultSet().getNString(p0); }
  @Override public java.lang.String getNString(java.lang.String p0) throws java.sql.SQLException { return resultSet().getNString(p0); }
  @Override public java.lang.String getString(int p0) throws java.sql.SQLException { return resultSet().getString(p0); }
  @Override public java.lang.String getString(java.lang.String p0) throws java.sql.SQLException { return resultSet().getString(p0); }
  @Override public java.math.BigDecimal getBigDecimal(int p0) throws java.sql.SQLException { return resultSet().getBigDecimal(p0); }
  @Override public java.math.BigDecimal getBigDecimal(int p0, int p1) throws java.sql.SQLException { return resultSet().getBigDecimal(p0, p1); }
  @Override public java.math.BigDecimal getBigDecimal(java.lang.String p0) throws java.sql.SQLException { return resultSet().getBigDecimal(p0); }
  @Override public java.math.BigDecimal getBigDecimal(java.lang.String p0, int p1) throws java.sql.SQLException { return resultSet().getBigDecimal(p0, p1); }
  @Override public java.net.URL getURL(int p0) throws java.sql.SQLException { return resultSet().getURL(p0); }
  @Override public java.net.URL getURL(java.lang.String p0) throws java.sql.SQLException { return resultSet().getURL(p0); }
  @Override public java.sql.Array getArray(int p0) throws java.sql.SQLException { return resultSet().getArray(p0); }
  @Override public java.sql.Array getArray(java.lang.String p0) throws java.sql.SQLException { return resultSet().getArray(p0); }
  @Override public java.sql.Blob getBlob(int p0) throws java.sql.SQLException { return resultSet().getBlob(p0); }
  @Override public java.sql.Blob getBlob(java.lang.String p0) throws java.sql.SQLException { return resultSet().getBlob(p0); }
  @Override public java.sql.Clob getClob(int p0) throws java.sql.SQLException { return resultSet().getClob(p0); }
  @Override public java.sql.Clob getClob(java.lang.String p0) throws java.sql.SQLException { return resultSet().getClob(p0); }
  @Override public java.sql.Date getDate(int p0) throws java.sql.SQLException { return resultSet().getDate(p0); }
  @Override public java.sql.Date getDate(int p0, java.util.Calendar p1) throws java.sql.SQLException { return resultSet().getDate(p0, p1); }
  @Override public java.sql.Date getDate(java.lang.String p0) throws java.sql.SQLException { return resultSet().getDate(p0); }
  @Override public java.sql.Date getDate(java.lang.String p0, java.util.Calendar p1) throws java.sql.SQLException { return resultSet().getDate(p0, p1); }
  @Override public java.sql.NClob getNClob(int p0) throws java.sql.SQLException { return resultSet().getNClob(p0); }
  @Override public java.sql.NClob getNClob(java.lang.String p0) throws java.sql.SQLException { return resultSet().getNClob(p0); }
  @Override public java.sql.Ref getRef(int p0) throws java.sql.SQLException { return resultSet().getRef(p0); }
  @Override public java.sql.Ref getRef(java.lang.String p0) throws java.sql.SQLException { return resultSet().getRef(p0); }
  @Override public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException { return resultSet().getMetaData(); }
  @Override public java.sql.RowId getRowId(int p0) throws java.sql.SQLException { return resultSet().getRowId(p0); }
  @Override public java.sql.RowId getRowId(java.lang.String p0) throws java.sql.SQLException { return resultSet().getRowId(p0); }
  @Override public java.sql.SQLWarning getWarnings() throws java.sql.SQLException { return resultSet().getWarnings(); }
  @Override public java.sql.SQLXML getSQLXML(int p0) throws java.sql.SQLException { return resultSet().getSQLXML(p0); }
  @Override public java.sql.SQLXML getSQLXML(java.lang.String p0) throws java.sql.SQLException { return resultSet().getSQLXML(p0); }
  @Override public java.sql.Time getTime(int p0) throws java.sql.SQLException { return resultSet().getTime(p0); }
  @Override public java.sql.Time getTime(int p0, java.util.Calendar p1) throws java.sql.SQLException { return resultSet().getTime(p0, p1); }
  @Override public java.sql.Time getTime(java.lang.String p0) throws java.sql.SQLException { return resultSet().getTime(p0); }
  @Override public java.sql.Time getTime(java.lang.String p0, java.util.Calendar p1) throws java.sql.SQLException { return resultSet().getTime(p0, p1); }
  @Override public java.sql.Timestamp getTimestamp(int p0) throws java.sql.SQLException { return resultSet().getTimestamp(p0); }
  @Override public java.sql.Timestamp getTimestamp(int p0, java.util.Calendar p1) throws java.sql.SQLException { return resultSet().getTimestamp(p0, p1); }
  @Override public java.sql.Timestamp getTimestamp(java.lang.String p0) throws java.sql.SQLException { return resultSet().getTimestamp(p0); }
  @Override public java.sql.Timestamp getTimestamp(java.lang.String p0, java.util.Calendar p1) throws java.sql.SQLException { return resultSet().getTimestamp(p0, p1); }
  @Override public long getLong(int p0) throws java.sql.SQLException { return resultSet().getLong(p0); }
  @Override public long getLong(java.lang.String p0) throws java.sql.SQLException { return resultSet().getLong(p0); }
  @Override public short getShort(int p0) throws java.sql.SQLException { return resultSet().getShort(p0); }
  @Override public short getShort(java.lang.String p0) throws java.sql.SQLException { return resultSet().getShort(p0); }
  @Override public void afterLast() throws java.sql.SQLException { resultSet().afterLast(); }
  @Override public void beforeFirst() throws java.sql.SQLException { resultSet().beforeFirst(); }
  @Override public void cancelRowUpdates() throws java.sql.SQLException { resultSet().cancelRowUpdates(); }
  @Override public void clearWarnings() throws java.sql.SQLException { resultSet().clearWarnings(); }
  @Override public void deleteRow() throws java.sql.SQLException { resultSet().deleteRow(); }
  @Override public void insertRow() throws java.sql.SQLException { resultSet().insertRow(); }
  @Override public void moveToCurrentRow() throws java.sql.SQLException { resultSet().moveToCurrentRow(); }
  @Override public void moveToInsertRow() throws java.sql.SQLException { resultSet().moveToInsertRow(); }
  @Override public void refreshRow() throws java.sql.SQLException { resultSet().refreshRow(); }
  @Override public void setFetchDirection(int p0) throws java.sql.SQLException { resultSet().setFetchDirection(p0); }
  @Override public void setFetchSize(int p0) throws java.sql.SQLException { resultSet().setFetchSize(p0); }
  @Override public void updateArray(int p0, java.sql.Array p1) throws java.sql.SQLException { resultSet().updateArray(p0, p1); }
  @Override public void updateArray(java.lang.String p0, java.sql.Array p1) throws java.sql.SQLException { resultSet().updateArray(p0, p1); }
  @Override public void updateAsciiStream(int p0, java.io.InputStream p1) throws java.sql.SQLException { resultSet().updateAsciiStream(p0, p1); }
  @Override public void updateAsciiStream(int p0, java.io.InputStream p1, int p2) throws java.sql.SQLException { resultSet().updateAsciiStream(p0, p1, p2); }
  @Override public void updateAsciiStream(int p0, java.io.InputStream p1, long p2) throws java.sql.SQLException { resultSet().updateAsciiStream(p0, p1, p2); }
  @Override public void updateAsciiStream(java.lang.String p0, java.io.InputStream p1) throws java.sql.SQLException { resultSet().updateAsciiStream(p0, p1); }
  @Override public void updateAsciiStream(java.lang.String p0, java.io.InputStream p1, int p2) throws java.sql.SQLException { resultSet().updateAsciiStream(p0, p1, p2); }
  @Override public void updateAsciiStream(java.lang.String p0, java.io.InputStream p1, long p2) throws java.sql.SQLException { resultSet().updateAsciiStream(p0, p1, p2); }
  @Override public void updateBigDecimal(int p0, java.math.BigDecimal p1) throws java.sql.SQLException { resultSet().updateBigDecimal(p0, p1); }
  @Override public void updateBigDecimal(java.lang.String p0, java.math.BigDecimal p1) throws java.sql.SQLException { resultSet().updateBigDecimal(p0, p1); }
  @Override public void updateBinaryStream(int p0, java.io.InputStream p1) throws java.sql.SQLException { resultSet().updateBinaryStream(p0, p1); }
  @Override public void updateBinaryStream(int p0, java.io.InputStream p1, int p2) throws java.sql.SQLException { resultSet().updateBinaryStream(p0, p1, p2); }
  @Override public void updateBinaryStream(int p0, java.io.InputStream p1, long p2) throws java.sql.SQLException { resultSet().updateBinaryStream(p0, p1, p2); }
  @Override public void updateBinaryStream(java.lang.String p0, java.io.InputStream p1) throws java.sql.SQLException { resultSet().updateBinaryStream(p0, p1); }
  @Override public void updateBinaryStream(java.lang.String p0, java.io.InputStream p1, int p2) throws java.sql.SQLException { resultSet().updateBinaryStream(p0, p1, p2); }
  @Override public void updateBinaryStream(java.lang.String p0, java.io.InputStream p1, long p2) throws java.sql.SQLException { resultSet().updateBinaryStream(p0, p1, p2); }
  @Override public void updateBlob(int p0, java.io.InputStream p1) throws java.sql.SQLException { resultSet().updateBlob(p0, p1); }
  @Override public void updateBlob(int p0, java.io.InputStream p1, long p2) throws java.sql.SQLException { resultSet().updateBlob(p0, p1, p2); }
  @Override public void updateBlob(int p0, java.sql.Blob p1) throws java.sql.SQLException { resultSet().updateBlob(p0, p1); }
  @Override public void updateBlob(java.lang.String p0, java.io.InputStream p1) throws java.sql.SQLException { resultSet().updateBlob(p0, p1); }
  @Override public void updateBlob(java.lang.String p0, java.io.InputStream p1, long p2) throws java.sql.SQLException { resultSet().updateBlob(p0, p1, p2); }
  @Override public void updateBlob(java.lang.String p0, java.sql.Blob p1) throws java.sql.SQLException { resultSet().updateBlob(p0, p1); }
  @Override public void updateBoolean(int p0, boolean p1) throws java.sql.SQLException { resultSet().updateBoolean(p0, p1); }
  @Override public void updateBoolean(java.lang.String p0, boolean p1) throws java.sql.SQLException { resultSet().updateBoolean(p0, p1); }
  @Override public void updateByte(int p0, byte p1) throws java.sql.SQLException { resultSet().updateByte(p0, p1); }
  @Override public void updateByte(java.lang.String p0, byte p1) throws java.sql.SQLException { resultSet().updateByte(p0, p1); }
  @Override public void updateBytes(int p0, byte[] p1) throws java.sql.SQLException { resultSet().updateBytes(p0, p1); }
  @Override public void updateBytes(java.lang.String p0, byte[] p1) throws java.sql.SQLException { resultSet().updateBytes(p0, p1); }
  @Override public void updateCharacterStream(int p0, java.io.Reader p1) throws java.sql.SQLException { resultSet().updateCharacterStream(p0, p1); }
  @Override public void updateCharacterStream(int p0, java.io.Reader p1, int p2) throws java.sql.SQLException { resultSet().updateCharacterStream(p0, p1, p2); }
  @Override public void updateCharacterStream(int p0, java.io.Reader p1, long p2) throws java.sql.SQLException { resultSet().updateCharacterStream(p0, p1, p2); }
  @Override public void updateCharacterStream(java.lang.String p0, java.io.Reader p1) throws java.sql.SQLException { resultSet().updateCharacterStream(p0, p1); }
  @Override public void updateCharacterStream(java.lang.String p0, java.io.Reader p1, int p2) throws java.sql.SQLException { resultSet().updateCharacterStream(p0, p1, p2); }
  @Override public void updateCharacterStream(java.lang.String p0, java.io.Reader p1, long p2) throws java.sql.SQLException { resultSet().updateCharacterStream(p0, p1, p2); }
  @Override public void updateClob(int p0, java.io.Reader p1) throws java.sql.SQLException { resultSet().updateClob(p0, p1); }
  @Override public void updateClob(int p0, java.io.Reader p1, long p2) throws java.sql.SQLException { resultSet().updateClob(p0, p1, p2); }
  @Override public void updateClob(int p0, java.sql.Clob p1) throws java.sql.SQLException { resultSet().updateClob(p0, p1); }
  @Override public void updateClob(java.lang.String p0, java.io.Reader p1) throws java.sql.SQLException { resultSet().updateClob(p0, p1); }
  @Override public void updateClob(java.lang.String p0, java.io.Reader p1, long p2) throws java.sql.SQLException { resultSet().updateClob(p0, p1, p2); }
  @Override public void updateClob(java.lang.String p0, java.sql.Clob p1) throws java.sql.SQLException { resultSet().updateClob(p0, p1); }
  @Override public void updateDate(int p0, java.sql.Date p1) throws java.sql.SQLException { resultSet().updateDate(p0, p1); }
  @Override public void updateDate(java.lang.String p0, java.sql.Date p1) throws java.sql.SQLException { resultSet().updateDate(p0, p1); }
  @Override public void updateDouble(int p0, double p1) throws java.sql.SQLException { resultSet().updateDouble(p0, p1); }
  @Override public void updateDouble(java.lang.String p0, double p1) throws java.sql.SQLException { resultSet().updateDouble(p0, p1); }
  @Override public void updateFloat(int p0, float p1) throws java.sql.SQLException { resultSet().updateFloat(p0, p1); }
  @Override public void updateFloat(java.lang.String p0, float p1) throws java.sql.SQLException { resultSet().updateFloat(p0, p1); }
  @Override public void updateInt(int p0, int p1) throws java.sql.SQLException { resultSet().updateInt(p0, p1); }
  @Override public void updateInt(java.lang.String p0, int p1) throws java.sql.SQLException { resultSet().updateInt(p0, p1); }
  @Override public void updateLong(int p0, long p1) throws java.sql.SQLException { resultSet().updateLong(p0, p1); }
  @Override public void updateLong(java.lang.String p0, long p1) throws java.sql.SQLException { resultSet().updateLong(p0, p1); }
  @Override public void updateNCharacterStream(int p0, java.io.Reader p1) throws java.sql.SQLException { resultSet().updateNCharacterStream(p0, p1); }
  @Override public void updateNCharacterStream(int p0, java.io.Reader p1, long p2) throws java.sql.SQLException { resultSet().updateNCharacterStream(p0, p1, p2); }
  @Override public void updateNCharacterStream(java.lang.String p0, java.io.Reader p1) throws java.sql.SQLException { resultSet().updateNCharacterStream(p0, p1); }
  @Override public void updateNCharacterStream(java.lang.String p0, java.io.Reader p1, long p2) throws java.sql.SQLException { resultSet().updateNCharacterStream(p0, p1, p2); }
  @Override public void updateNClob(int p0, java.io.Reader p1) throws java.sql.SQLException { resultSet().updateNClob(p0, p1); }
  @Override public void updateNClob(int p0, java.io.Reader p1, long p2) throws java.sql.SQLException { resultSet().updateNClob(p0, p1, p2); }
  @Override public void updateNClob(int p0, java.sql.NClob p1) throws java.sql.SQLException { resultSet().updateNClob(p0, p1); }
  @Override public void updateNClob(java.lang.String p0, java.io.Reader p1) throws java.sql.SQLException { resultSet().updateNClob(p0, p1); }
  @Override public void updateNClob(java.lang.String p0, java.io.Reader p1, long p2) throws java.sql.SQLException { resultSet().updateNClob(p0, p1, p2); }
  @Override public void updateNClob(java.lang.String p0, java.sql.NClob p1) throws java.sql.SQLException { resultSet().updateNClob(p0, p1); }
  @Override public void updateNString(int p0, java.lang.String p1) throws java.sql.SQLException { resultSet().updateNString(p0, p1); }
  @Override public void updateNString(java.lang.String p0, java.lang.String p1) throws java.sql.SQLException { resultSet().updateNString(p0, p1); }
  @Override public void updateNull(int p0) throws java.sql.SQLException { resultSet().updateNull(p0); }
  @Override public void updateNull(java.lang.String p0) throws java.sql.SQLException { resultSet().updateNull(p0); }
  @Override public void updateObject(int p0, java.lang.Object p1) throws java.sql.SQLException { resultSet().updateObject(p0, p1); }
  @Override public void updateObject(int p0, java.lang.Object p1, int p2) throws java.sql.SQLException { resultSet().updateObject(p0, p1, p2); }
  @Override public void updateObject(int p0, java.lang.Object p1, java.sql.SQLType p2) throws java.sql.SQLException { resultSet().updateObject(p0, p1, p2); }
  @Override public void updateObject(int p0, java.lang.Object p1, java.sql.SQLType p2, int p3) throws java.sql.SQLException { resultSet().updateObject(p0, p1, p2, p3); }
  @Override public void updateObject(java.lang.String p0, java.lang.Object p1) throws java.sql.SQLException { resultSet().updateObject(p0, p1); }
  @Override public void updateObject(java.lang.String p0, java.lang.Object p1, int p2) throws java.sql.SQLException { resultSet().updateObject(p0, p1, p2); }
  @Override public void updateObject(java.lang.String p0, java.lang.Object p1, java.sql.SQLType p2) throws java.sql.SQLException { resultSet().updateObject(p0, p1, p2); }
  @Override public void updateObject(java.lang.String p0, java.lang.Object p1, java.sql.SQLType p2, int p3) throws java.sql.SQLException { resultSet().updateObject(p0, p1, p2, p3); }
  @Override public void updateRef(int p0, java.sql.Ref p1) throws java.sql.SQLException { resultSet().updateRef(p0, p1); }
  @Override public void updateRef(java.lang.String p0, java.sql.Ref p1) throws java.sql.SQLException { resultSet().updateRef(p0, p1); }
  @Override public void updateRow() throws java.sql.SQLException { resultSet().updateRow(); }
  @Override public void updateRowId(int p0, java.sql.RowId p1) throws java.sql.SQLException { resultSet().updateRowId(p0, p1); }
  @Override public void updateRowId(java.lang.String p0, java.sql.RowId p1) throws java.sql.SQLException { resultSet().updateRowId(p0, p1); }
  @Override public void updateSQLXML(int p0, java.sql.SQLXML p1) throws java.sql.SQLException { resultSet().updateSQLXML(p0, p1); }
  @Override public void updateSQLXML(java.lang.String p0, java.sql.SQLXML p1) throws java.sql.SQLException { resultSet().updateSQLXML(p0, p1); }
  @Override public void updateShort(int p0, short p1) throws java.sql.SQLException { resultSet().updateShort(p0, p1); }
  @Override public void updateShort(java.lang.String p0, short p1) throws java.sql.SQLException { resultSet().updateShort(p0, p1); }
  @Override public void updateString(int p0, java.lang.String p1) throws java.sql.SQLException { resultSet().updateString(p0, p1); }
  @Override public void updateString(java.lang.String p0, java.lang.String p1) throws java.sql.SQLException { resultSet().updateString(p0, p1); }
  @Override public void updateTime(int p0, java.sql.Time p1) throws java.sql.SQLException { resultSet().updateTime(p0, p1); }
  @Override public void updateTime(java.lang.String p0, java.sql.Time p1) throws java.sql.SQLException { resultSet().updateTime(p0, p1); }
  @Override public void updateTimestamp(int p0, java.sql.Timestamp p1) throws java.sql.SQLException { resultSet().updateTimestamp(p0, p1); }
  @Override public void updateTimestamp(java.lang.String p0, java.sql.Timestamp p1) throws java.sql.SQLException { resultSet().updateTimestamp(p0, p1); }
}
