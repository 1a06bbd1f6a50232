package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** A prepared statement made through a connection handle. */
public class PreparedStatementWrapper extends StatementWrapper implements PreparedStatement {
  public PreparedStatement preparedStatement;

  /** Made by name for the reflective creator; initPreparedWrapper sets it up. */
  public PreparedStatementWrapper() {
  }

  public PreparedStatementWrapper(BaseConnectionWrapper connectionWrapper, PreparedStatement statement) {
    initPreparedWrapper(connectionWrapper, statement);
  }

  public void initPreparedWrapper(BaseConnectionWrapper connectionWrapper, PreparedStatement statement) {
    initStatementWrapper(connectionWrapper, statement);
    this.preparedStatement = statement;
  }

  protected PreparedStatement prepared() throws SQLException {
    statement();
    return preparedStatement;
  }

  @Override public boolean execute() throws java.sql.SQLException { return prepared().execute(); }
  @Override public int executeUpdate() throws java.sql.SQLException { return prepared().executeUpdate(); }
  @Override public java.sql.ParameterMetaData getParameterMetaData() throws java.sql.SQLException { return prepared().getParameterMetaData(); }
  @Override public java.sql.ResultSet executeQuery() throws java.sql.SQLException { return wrap(prepared().executeQuery()); }
  @Override public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException { return prepared().getMetaData(); }
  @Override public long executeLargeUpdate() throws java.sql.SQLException { return prepared().executeLargeUpdate(); }
  @Override public void addBatch() throws java.sql.SQLException { prepared().addBatch(); }
  @Override public void clearParameters() throws java.sql.SQLException { prepared().clearParameters(); }
  @Override public void setArray(int p0, java.sql.Array p1) throws java.sql.SQLException { prepared().setArray(p0, p1); }
  @Override public void setAsciiStream(int p0, java.io.InputStream p1) throws java.sql.SQLException { prepared().setAsciiStream(p0, p1); }
  @Override public void setAsciiStream(int p0, java.io.InputStream p1, int p2) throws java.sql.SQLException { prepared().setAsciiStream(p0, p1, p2); }
  @Override public void setAsciiStream(int p0, java.io.InputStream p1, long p2) throws java.sql.SQLException { prepared().setAsciiStream(p0, p1, p2); }
  @Override public void setBigDecimal(int p0, java.math.BigDecimal p1) throws java.sql.SQLException { prepared().setBigDecimal(p0, p1); }
  @Override public void setBinaryStream(int p0, java.io.InputStream p1) throws java.sql.SQLException { prepared().setBinaryStream(p0, p1); }
  @Override public void setBinaryStream(int p0, java.io.InputStream p1, int p2) throws java.sql.SQLException { prepared().setBinaryStream(p0, p1, p2); }
  @Override public void setBinaryStream(int p0, java.io.InputStream p1, long p2) throws java.sql.SQLException { prepared().setBinaryStream(p0, p1, p2); }
  @Override public void setBlob(int p0, java.io.InputStream p1) throws java.sql.SQLException { prepared().setBlob(p0, p1); }
  @Override public void setBlob(int p0, java.io.InputStream p1, long p2) throws java.sql.SQLException { prepared().setBlob(p0, p1, p2); }
  @Override public void setBlob(int p0, java.sql.Blob p1) throws java.sql.SQLException { prepared().setBlob(p0, p1); }
  @Override public void setBoolean(int p0, boolean p1) throws java.sql.SQLException { prepared().setBoolean(p0, p1); }
  @Override public void setByte(int p0, byte p1) throws java.sql.SQLException { prepared().setByte(p0, p1); }
  @Override public void setBytes(int p0, byte[] p1) throws java.sql.SQLException { prepared().setBytes(p0, p1); }
  @Override public void setCharacterStream(int p0, java.io.Reader p1) throws java.sql.SQLException { prepared().setCharacterStream(p0, p1); }
  @Override public void setCharacterStream(int p0, java.io.Reader p1, int p2) throws java.sql.SQLException { prepared().setCharacterStream(p0, p1, p2); }
  @Override public void setCharacterStream(int p0, java.io.Reader p1, long p2) throws java.sql.SQLException { prepared().setCharacterStream(p0, p1, p2); }
  @Override public void setClob(int p0, java.io.Reader p1) throws java.sql.SQLException { prepared().setClob(p0, p1); }
  @Override public void setClob(int p0, java.io.Reader p1, long p2) throws java.sql.SQLException { prepared().setClob(p0, p1, p2); }
  @Override public void setClob(int p0, java.sql.Clob p1) throws java.sql.SQLException { prepared().setClob(p0, p1); }
  @Override public void setDate(int p0, java.sql.Date p1) throws java.sql.SQLException { prepared().setDate(p0, p1); }
  @Override public void setDate(int p0, java.sql.Date p1, java.util.Calendar p2) throws java.sql.SQLException { prepared().setDate(p0, p1, p2); }
  @Override public void setDouble(int p0, double p1) throws java.sql.SQLException { prepared().setDouble(p0, p1); }
  @Override public void setFloat(int p0, float p1) throws java.sql.SQLException { prepared().setFloat(p0, p1); }
  @Override public void setInt(int p0, int p1) throws java.sql.SQLException { prepared().setInt(p0, p1); }
  @Override public void setLong(int p0, long p1) throws java.sql.SQLException { prepared().setLong(p0, p1); }
  @Override public void setNCharacterStream(int p0, java.io.Reader p1) throws java.sql.SQLException { prepared().setNCharacterStream(p0, p1); }
  @Override public void setNCharacterStream(int p0, java.io.Reader p1, long p2) throws java.sql.SQLException { prepared().setNCharacterStream(p0, p1, p2); }
  @Override public void setNClob(int p0, java.io.Reader p1) throws java.sql.SQLException { prepared().setNClob(p0, p1); }
  @Override public void setNClob(int p0, java.io.Reader p1, long p2) throws java.sql.SQLException { prepared().setNClob(p0, p1, p2); }
  @Override public void setNClob(int p0, java.sql.NClob p1) throws java.sql.SQLException { prepared().setNClob(p0, p1); }
  @Override public void setNString(int p0, java.lang.String p1) throws java.sql.SQLException { prepared().setNString(p0, p1); }
  @Override public void setNull(int p0, int p1) throws java.sql.SQLException { prepared().setNull(p0, p1); }
  @Override public void setNull(int p0, int p1, java.lang.String p2) throws java.sql.SQLException { prepared().setNull(p0, p1, p2); }
  @Override public void setObject(int p0, java.lang.Object p1) throws java.sql.SQLException { prepared().setObject(p0, p1); }
  @Override public void setObject(int p0, java.lang.Object p1, int p2) throws java.sql.SQLException { prepared().setObject(p0, p1, p2); }
  @Override public void setObject(int p0, java.lang.Object p1, int p2, int p3) throws java.sql.SQLException { prepared().setObject(p0, p1, p2, p3); }
  @Override public void setObject(int p0, java.lang.Object p1, java.sql.SQLType p2) throws java.sql.SQLException { prepared().setObject(p0, p1, p2); }
  @Override public void setObject(int p0, java.lang.Object p1, java.sql.SQLType p2, int p3) throws java.sql.SQLException { prepared().setObject(p0, p1, p2, p3); }
  @Override public void setRef(int p0, java.sql.Ref p1) throws java.sql.SQLException { prepared().setRef(p0, p1); }
  @Override public void setRowId(int p0, java.sql.RowId p1) throws java.sql.SQLException { prepared().setRowId(p0, p1); }
  @Override public void setSQLXML(int p0, java.sql.SQLXML p1) throws java.sql.SQLException { prepared().setSQLXML(p0, p1); }
  @Override public void setShort(int p0, short p1) throws java.sql.SQLException { prepared().setShort(p0, p1); }
  @Override public void setString(int p0, java.lang.String p1) throws java.sql.SQLException { prepared().setString(p0, p1); }
  @Override public void setTime(int p0, java.sql.Time p1) throws java.sql.SQLException { prepared().setTime(p0, p1); }
  @Override public void setTime(int p0, java.sql.Time p1, java.util.Calendar p2) throws java.sql.SQLException { prepared().setTime(p0, p1, p2); }
  @Override public void setTimestamp(int p0, java.sql.Timestamp p1) throws java.sql.SQLException { prepared().setTimestamp(p0, p1); }
  @Override public void setTimestamp(int p0, java.sql.Timestamp p1, java.util.Calendar p2) throws java.sql.SQLException { prepared().setTimestamp(p0, p1, p2); }
  @Override public void setURL(int p0, java.net.URL p1) throws java.sql.SQLException { prepared().setURL(p0, p1); }
  @Override public void setUnicodeStream(int p0, java.io.InputStream p1, int p2) throws java.sql.SQLException { prepared().setUnicodeStream(p0, p1, p2); }
}
