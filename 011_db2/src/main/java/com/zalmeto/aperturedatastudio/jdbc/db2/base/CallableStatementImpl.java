package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * A prepared CALL of a stored procedure. OUT parameters are registered with their types before the
 * call; after it their values are read by position from outputValues, which the product's
 * ClientContext fills. Parameters are addressed by position only (no named parameters).
 */
public class CallableStatementImpl extends BasePreparedStatement implements CallableStatement {
  private boolean wasNull;

  /** Made by name for the reflective creator; initCallableStatement sets it up. */
  public CallableStatementImpl() {
  }

  public CallableStatementImpl(BaseConnection connection, String sql, int resultSetType, int resultSetConcurrency,
      int resultSetHoldability) throws SQLException {
    initCallableStatement(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  public void initCallableStatement(BaseConnection connection, String sql, int resultSetType,
      int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    initPreparedStatement(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability, true,
        null, null);
    outputTypes = new int[values.length];
  }

  /** An OUT parameter needs no IN value: it is sent as a null of its type. */
  @Override
  protected boolean run(String sql, Object[] parameters, int[] parameterTypes) throws SQLException {
    for (int i = 0; i < outputTypes.length; i++)
      if (outputTypes[i] != 0 && parameterTypes != null && parameterTypes[i] == 0)
        parameterTypes[i] = outputTypes[i];
    outputValues = null;
    return super.run(sql, parameters, parameterTypes);
  }

  @Override public void registerOutParameter(int i, int sqlType) throws SQLException { registerOut(i, sqlType); }
  @Override public void registerOutParameter(int i, int sqlType, int scale) throws SQLException { registerOut(i, sqlType); }
  @Override public void registerOutParameter(int i, int sqlType, String typeName) throws SQLException { registerOut(i, sqlType); }

  private void registerOut(int i, int sqlType) throws SQLException {
    checkOpen();
    if (i < 1 || i > outputTypes.length)
      throw connection.exceptions.createException(6006, new String[]{Integer.toString(i)}, "07009");
    outputTypes[i - 1] = sqlType == Types.NULL ? Types.OTHER : sqlType;
  }

  private BaseData out(int i) throws SQLException {
    checkOpen();
    if (i < 1 || i > outputTypes.length || outputTypes[i - 1] == 0)
      throw connection.exceptions.createException(6006, new String[]{Integer.toString(i)}, "07009");
    if (outputValues == null)
      throw connection.exceptions.createException(6011, null, "HY010");
    BaseData d = outputValues[i - 1];
    wasNull = d == null || d.isNull();
    return d;
  }

  private BaseExceptions ex() {
    return connection.exceptions;
  }

  /** Parameters are addressed by position only. */
  private static int named(String name) throws SQLException {
    throw new SQLFeatureNotSupportedException("named parameters", "0A000");
  }

  @Override public boolean wasNull() throws SQLException { return wasNull; }
  @Override public String getString(int i) throws SQLException { BaseData d = out(i); return wasNull ? null : d.getString(-1, ex()); }
  @Override public boolean getBoolean(int i) throws SQLException { BaseData d = out(i); return !wasNull && d.getBoolean(ex()); }
  @Override public byte getByte(int i) throws SQLException { BaseData d = out(i); return wasNull ? 0 : d.getByte(ex()); }
  @Override public short getShort(int i) throws SQLException { BaseData d = out(i); return wasNull ? 0 : d.getShort(ex()); }
  @Override public int getInt(int i) throws SQLException { BaseData d = out(i); return wasNull ? 0 : d.getInt(ex()); }
  @Override public long getLong(int i) throws SQLException { BaseData d = out(i); return wasNull ? 0 : d.getLong(ex()); }
  @Override public float getFloat(int i) throws SQLException { BaseData d = out(i); return wasNull ? 0 : d.getFloat(ex()); }
  @Override public double getDouble(int i) throws SQLException { BaseData d = out(i); return wasNull ? 0 : d.getDouble(ex()); }
  @Override @SuppressWarnings("deprecation") public BigDecimal getBigDecimal(int i, int scale) throws SQLException { BigDecimal v = getBigDecimal(i); return v == null ? null : v.setScale(scale, java.math.RoundingMode.HALF_UP); }
  @Override public BigDecimal getBigDecimal(int i) throws SQLException { BaseData d = out(i); return wasNull ? null : d.getBigDecimal(ex()); }
  @Override public byte[] getBytes(int i) throws SQLException { BaseData d = out(i); return wasNull ? null : d.getBytes(-1, null, ex()); }
  @Override public Date getDate(int i) throws SQLException { BaseData d = out(i); return wasNull ? null : d.getDate(-1, ex()); }
  @Override public Time getTime(int i) throws SQLException { BaseData d = out(i); return wasNull ? null : d.getTime(-1, ex()); }
  @Override public Timestamp getTimestamp(int i) throws SQLException { BaseData d = out(i); return wasNull ? null : d.getTimestamp(ex()); }
  @Override public Date getDate(int i, Calendar cal) throws SQLException { BaseData d = out(i); return wasNull ? null : d.getDate(-1, cal, ex()); }
  @Override public Time getTime(int i, Calendar cal) throws SQLException { BaseData d = out(i); return wasNull ? null : d.getTime(-1, cal, ex()); }
  @Override public Timestamp getTimestamp(int i, Calendar cal) throws SQLException { BaseData d = out(i); return wasNull ? null : d.getTimestamp(cal, ex()); }
  @Override public Object getObject(int i) throws SQLException { BaseData d = out(i); return wasNull ? null : d.getJdbcObject(); }
  @Override public Object getObject(int i, Map<String, Class<?>> map) throws SQLException { return getObject(i); }
  @Override public Blob getBlob(int i) throws SQLException { BaseData d = out(i); return wasNull ? null : d.getBlob(connection, ex()); }
  @Override public Clob getClob(int i) throws SQLException { BaseData d = out(i); return wasNull ? null : d.getClob(connection, ex()); }
  @Override public Reader getCharacterStream(int i) throws SQLException { BaseData d = out(i); return wasNull ? null : d.getCharacterStream(-1, connection, ex()); }
  @Override public Reader getNCharacterStream(int i) throws SQLException { return getCharacterStream(i); }
  @Override public String getNString(int i) throws SQLException { return getString(i); }

  @Override
  public <T> T getObject(int i, Class<T> type) throws SQLException {
    Object v = type == String.class ? getString(i) : type == Integer.class ? (Object) getInt(i) : type == Long.class ? (Object) getLong(i)
        : type == BigDecimal.class ? getBigDecimal(i) : type == Double.class ? (Object) getDouble(i) : type == Boolean.class ? (Object) getBoolean(i)
        : type == Timestamp.class ? getTimestamp(i) : type == Date.class ? getDate(i) : type == Time.class ? getTime(i) : getObject(i);
    if (wasNull)
      return null;
    if (!type.isInstance(v))
      throw ex().createException(6024, new String[]{type.getName()}, "22018");
    return type.cast(v);
  }

  @Override
  public URL getURL(int i) throws SQLException {
    String s = getString(i);
    try {
      return s == null ? null : new URL(s);
    } catch (java.net.MalformedURLException e) {
      throw ex().createException(6024, new String[]{s}, "22018");
    }
  }

  @Override public Ref getRef(int i) throws SQLException { throw new SQLFeatureNotSupportedException("Ref", "0A000"); }
  @Override public Array getArray(int i) throws SQLException { throw new SQLFeatureNotSupportedException("Array", "0A000"); }
  @Override public RowId getRowId(int i) throws SQLException { throw new SQLFeatureNotSupportedException("RowId", "0A000"); }
  @Override public NClob getNClob(int i) throws SQLException { throw new SQLFeatureNotSupportedException("NClob", "0A000"); }
  @Override
  public SQLXML getSQLXML(int i) throws SQLException {
    BaseData d = out(i);
    if (wasNull)
      return null;
    SqlXmlValue xml = new SqlXmlValue(ex());
    xml.setValue(d.getString(-1, ex()));
    return xml;
  }

  @Override public void registerOutParameter(String n, int t) throws SQLException { named(n); }
  @Override public void registerOutParameter(String n, int t, int s) throws SQLException { named(n); }
  @Override public void registerOutParameter(String n, int t, String tn) throws SQLException { named(n); }
  @Override public String getString(String n) throws SQLException { return getString(named(n)); }
  @Override public boolean getBoolean(String n) throws SQLException { return getBoolean(named(n)); }
  @Override public byte getByte(String n) throws SQLException { return getByte(named(n)); }
  @Override public short getShort(String n) throws SQLException { return getShort(named(n)); }
  @Override public int getInt(String n) throws SQLException { return getInt(named(n)); }
  @Override public long getLong(String n) throws SQLException { return getLong(named(n)); }
  @Override public float getFloat(String n) throws SQLException { return getFloat(named(n)); }
  @Override public double getDouble(String n) throws SQLException { return getDouble(named(n)); }
  @Override public byte[] getBytes(String n) throws SQLException { return getBytes(named(n)); }
  @Override public Date getDate(String n) throws SQLException { return getDate(named(n)); }
  @Override public Time getTime(String n) throws SQLException { return getTime(named(n)); }
  @Override public Timestamp getTimestamp(String n) throws SQLException { return getTimestamp(named(n)); }
  @Override public Object getObject(String n) throws SQLException { return getObject(named(n)); }
  @Override public BigDecimal getBigDecimal(String n) throws SQLException { return getBigDecimal(named(n)); }
  @Override public Object getObject(String n, Map<String, Class<?>> map) throws SQLException { return getObject(named(n), map); }
  @Override public Ref getRef(String n) throws SQLException { return getRef(named(n)); }
  @Override public Blob getBlob(String n) throws SQLException { return getBlob(named(n)); }
  @Override public Clob getClob(String n) throws SQLException { return getClob(named(n)); }
  @Override public Array getArray(String n) throws SQLException { return getArray(named(n)); }
  @Override public Date getDate(String n, Calendar c) throws SQLException { return getDate(named(n), c); }
  @Override public Time getTime(String n, Calendar c) throws SQLException { return getTime(named(n), c); }
  @Override public Timestamp getTimestamp(String n, Calendar c) throws SQLException { return getTimestamp(named(n), c); }
  @Override public URL getURL(String n) throws SQLException { return getURL(named(n)); }
  @Override public RowId getRowId(String n) throws SQLException { return getRowId(named(n)); }
  @Override public NClob getNClob(String n) throws SQLException { return getNClob(named(n)); }
  @Override public SQLXML getSQLXML(String n) throws SQLException { return getSQLXML(named(n)); }
  @Override public String getNString(String n) throws SQLException { return getNString(named(n)); }
  @Override public Reader getNCharacterStream(String n) throws SQLException { return getNCharacterStream(named(n)); }
  @Override public Reader getCharacterStream(String n) throws SQLException { return getCharacterStream(named(n)); }
  @Override public <T> T getObject(String n, Class<T> type) throws SQLException { return getObject(named(n), type); }
  @Override public void setURL(String n, URL x) throws SQLException { setURL(named(n), x); }
  @Override public void setNull(String n, int t) throws SQLException { setNull(named(n), t); }
  @Override public void setBoolean(String n, boolean x) throws SQLException { setBoolean(named(n), x); }
  @Override public void setByte(String n, byte x) throws SQLException { setByte(named(n), x); }
  @Override public void setShort(String n, short x) throws SQLException { setShort(named(n), x); }
  @Override public void setInt(String n, int x) throws SQLException { setInt(named(n), x); }
  @Override public void setLong(String n, long x) throws SQLException { setLong(named(n), x); }
  @Override public void setFloat(String n, float x) throws SQLException { setFloat(named(n), x); }
  @Override public void setDouble(String n, double x) throws SQLException { setDouble(named(n), x); }
  @Override public void setBigDecimal(String n, BigDecimal x) throws SQLException { setBigDecimal(named(n), x); }
  @Override public void setString(String n, String x) throws SQLException { setString(named(n), x); }
  @Override public void setBytes(String n, byte[] x) throws SQLException { setBytes(named(n), x); }
  @Override public void setDate(String n, Date x) throws SQLException { setDate(named(n), x); }
  @Override public void setTime(String n, Time x) throws SQLException { setTime(named(n), x); }
  @Override public void setTimestamp(String n, Timestamp x) throws SQLException { setTimestamp(named(n), x); }
  @Override public void setAsciiStream(String n, InputStream x, int l) throws SQLException { setAsciiStream(named(n), x, l); }
  @Override public void setBinaryStream(String n, InputStream x, int l) throws SQLException { setBinaryStream(named(n), x, l); }
  @Override public void setObject(String n, Object x, int t, int s) throws SQLException { setObject(named(n), x, t, s); }
  @Override public void setObject(String n, Object x, int t) throws SQLException { setObject(named(n), x, t); }
  @Override public void setObject(String n, Object x) throws SQLException { setObject(named(n), x); }
  @Override public void setCharacterStream(String n, Reader x, int l) throws SQLException { setCharacterStream(named(n), x, l); }
  @Override public void setDate(String n, Date x, Calendar c) throws SQLException { setDate(named(n), x, c); }
  @Override public void setTime(String n, Time x, Calendar c) throws SQLException { setTime(named(n), x, c); }
  @Override public void setTimestamp(String n, Timestamp x, Calendar c) throws SQLException { setTimestamp(named(n), x, c); }
  @Override public void setNull(String n, int t, String tn) throws SQLException { setNull(named(n), t, tn); }
  @Override public void setRowId(String n, RowId x) throws SQLException { setRowId(named(n), x); }
  @Override public void setNString(String n, String x) throws SQLException { setNString(named(n), x); }
  @Override public void setNCharacterStream(String n, Reader x, long l) throws SQLException { setNCharacterStream(named(n), x, l); }
  @Override public void setNClob(String n, NClob x) throws SQLException { setNClob(named(n), x); }
  @Override public void setClob(String n, Reader x, long l) throws SQLException { setClob(named(n), x, l); }
  @Override public void setBlob(String n, InputStream x, long l) throws SQLException { setBlob(named(n), x, l); }
  @Override public void setNClob(String n, Reader x, long l) throws SQLException { setNClob(named(n), x, l); }
  @Override public void setSQLXML(String n, SQLXML x) throws SQLException { setSQLXML(named(n), x); }
  @Override public void setBlob(String n, Blob x) throws SQLException { setBlob(named(n), x); }
  @Override public void setClob(String n, Clob x) throws SQLException { setClob(named(n), x); }
  @Override public void setAsciiStream(String n, InputStream x, long l) throws SQLException { setAsciiStream(named(n), x, l); }
  @Override public void setBinaryStream(String n, InputStream x, long l) throws SQLException { setBinaryStream(named(n), x, l); }
  @Override public void setCharacterStream(String n, Reader x, long l) throws SQLException { setCharacterStream(named(n), x, l); }
  @Override public void setAsciiStream(String n, InputStream x) throws SQLException { setAsciiStream(named(n), x); }
  @Override public void setBinaryStream(String n, InputStream x) throws SQLException { setBinaryStream(named(n), x); }
  @Override public void setCharacterStream(String n, Reader x) throws SQLException { setCharacterStream(named(n), x); }
  @Override public void setNCharacterStream(String n, Reader x) throws SQLException { setNCharacterStream(named(n), x); }
  @Override public void setClob(String n, Reader x) throws SQLException { setClob(named(n), x); }
  @Override public void setBlob(String n, InputStream x) throws SQLException { setBlob(named(n), x); }
  @Override public void setNClob(String n, Reader x) throws SQLException { setNClob(named(n), x); }
}
