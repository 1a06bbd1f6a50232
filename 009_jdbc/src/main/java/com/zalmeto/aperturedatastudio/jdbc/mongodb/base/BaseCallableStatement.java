package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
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
import java.util.Calendar;
import java.util.Map;

/**
 * A callable statement ({call ...}): output parameters are registered in the binding and, after
 * execution, read from it (the driver side copies the call's output values there). Parameters
 * are addressed by position; the driver has no named parameters.
 */
public class BaseCallableStatement extends BasePreparedStatement implements CallableStatement {

    private boolean wasNull;

    public BaseCallableStatement() {
    }

    public BaseCallableStatement(BaseConnection connection, String sql, int type, int concurrency, int holdability) throws SQLException {
        init(connection, sql, type, concurrency, holdability);
    }

    public void init(BaseConnection connection, String sql, int type, int concurrency, int holdability) throws SQLException {
        init(connection, sql, type, concurrency, holdability, false, null, null);
    }

    @Override
    public void registerOutParameter(int i, int sqlType) throws SQLException {
        checkOpen();
        ColumnValue cell = binding.getOrCreateColumn(i);
        cell.mode = cell.getDataValue() == null ? 4 : 2;
        cell.sqlType = sqlType;
    }

    @Override public void registerOutParameter(int i, int sqlType, int scale) throws SQLException { registerOutParameter(i, sqlType); }
    @Override public void registerOutParameter(int i, int sqlType, String typeName) throws SQLException { registerOutParameter(i, sqlType); }

    /** The output value of a parameter; wasNull tells whether it was SQL NULL. */
    private ColumnValue out(int i) throws SQLException {
        checkOpen();
        ColumnValue cell = binding.getColumn(i);
        if (cell == null) throw exceptions().createException(6012);
        wasNull = cell.isNull();
        return cell;
    }

    private DataValue value(int i) throws SQLException {
        ColumnValue cell = out(i);
        return cell.isNull() ? null : cell.getDataValue();
    }

    @Override public boolean wasNull() { return wasNull; }
    @Override public String getString(int i) throws SQLException { return out(i).getString(-1, exceptions()); }
    @Override public String getNString(int i) throws SQLException { return getString(i); }
    @Override public boolean getBoolean(int i) throws SQLException { return out(i).getBoolean(exceptions()); }
    @Override public byte getByte(int i) throws SQLException { DataValue v = value(i); return v == null ? 0 : v.getByte(exceptions()); }
    @Override public short getShort(int i) throws SQLException { DataValue v = value(i); return v == null ? 0 : v.getShort(exceptions()); }
    @Override public int getInt(int i) throws SQLException { return out(i).getInt(exceptions()); }
    @Override public long getLong(int i) throws SQLException { return out(i).getLong(exceptions()); }
    @Override public float getFloat(int i) throws SQLException { return (float) out(i).getDouble(exceptions()); }
    @Override public double getDouble(int i) throws SQLException { return out(i).getDouble(exceptions()); }
    @Override public BigDecimal getBigDecimal(int i) throws SQLException { return out(i).getBigDecimal(exceptions()); }
    @SuppressWarnings("deprecation")
    @Override public BigDecimal getBigDecimal(int i, int scale) throws SQLException { BigDecimal d = getBigDecimal(i); return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP); }
    @Override public byte[] getBytes(int i) throws SQLException { return out(i).getBytes(-1, exceptions()); }
    @Override public Date getDate(int i) throws SQLException { return out(i).getDate(null, exceptions()); }
    @Override public Date getDate(int i, Calendar c) throws SQLException { return out(i).getDate(c, exceptions()); }
    @Override public Time getTime(int i) throws SQLException { return out(i).getTime(exceptions()); }
    @Override public Time getTime(int i, Calendar c) throws SQLException { DataValue v = value(i); return v == null ? null : v.getTime(i, c, exceptions()); }
    @Override public Timestamp getTimestamp(int i) throws SQLException { DataValue v = value(i); return v == null ? null : v.getTimestamp(exceptions()); }
    @Override public Timestamp getTimestamp(int i, Calendar c) throws SQLException { DataValue v = value(i); return v == null ? null : v.getTimestamp(c, exceptions()); }
    @Override public Object getObject(int i) throws SQLException { return out(i).getObject(); }
    @Override public Object getObject(int i, Map<String, Class<?>> map) throws SQLException { return getObject(i); }
    @Override public <T> T getObject(int i, Class<T> type) throws SQLException { return type.cast(ValueFactory.convert(getObject(i), ValueFactory.jdbcTypeOfClass(type), exceptions())); }
    @Override public Reader getCharacterStream(int i) throws SQLException { String s = getString(i); return s == null ? null : new StringReader(s); }
    @Override public Reader getNCharacterStream(int i) throws SQLException { return getCharacterStream(i); }
    @Override public Clob getClob(int i) throws SQLException {
        String s = getString(i);
        return s == null ? null : new ClobImpl(new BufferedClob(exceptions(), new StringReader(s)), connection, exceptions());
    }
    @Override public URL getURL(int i) throws SQLException {
        String s = getString(i);
        try {
            return s == null ? null : new URL(s);
        } catch (MalformedURLException e) {
            throw exceptions().wrapException(e);
        }
    }
    @Override public Ref getRef(int i) throws SQLException { throw new SQLFeatureNotSupportedException("getRef"); }
    @Override public Blob getBlob(int i) throws SQLException { throw new SQLFeatureNotSupportedException("getBlob"); }
    @Override public Array getArray(int i) throws SQLException { throw new SQLFeatureNotSupportedException("getArray"); }
    @Override public RowId getRowId(int i) throws SQLException { throw new SQLFeatureNotSupportedException("getRowId"); }
    @Override public NClob getNClob(int i) throws SQLException { throw new SQLFeatureNotSupportedException("getNClob"); }
    @Override public SQLXML getSQLXML(int i) throws SQLException { throw new SQLFeatureNotSupportedException("getSQLXML"); }

    @Override public void registerOutParameter(String a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void registerOutParameter(String a0, int a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void registerOutParameter(String a0, int a1, String a2) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setURL(String a0, URL a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setNull(String a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setBoolean(String a0, boolean a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setByte(String a0, byte a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setShort(String a0, short a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setInt(String a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setLong(String a0, long a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setFloat(String a0, float a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setDouble(String a0, double a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setBigDecimal(String a0, BigDecimal a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setString(String a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setBytes(String a0, byte[] a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setDate(String a0, Date a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setTime(String a0, Time a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setTimestamp(String a0, Timestamp a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setAsciiStream(String a0, InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setBinaryStream(String a0, InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setObject(String a0, Object a1, int a2, int a3) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setObject(String a0, Object a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setObject(String a0, Object a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setCharacterStream(String a0, Reader a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setDate(String a0, Date a1, Calendar a2) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setTime(String a0, Time a1, Calendar a2) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setTimestamp(String a0, Timestamp a1, Calendar a2) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setNull(String a0, int a1, String a2) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public String getString(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public boolean getBoolean(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public byte getByte(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public short getShort(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public int getInt(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public long getLong(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public float getFloat(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public double getDouble(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public byte[] getBytes(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public Date getDate(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public Time getTime(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public Timestamp getTimestamp(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public Object getObject(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public BigDecimal getBigDecimal(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public Ref getRef(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public Blob getBlob(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public Clob getClob(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public Array getArray(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public Date getDate(String a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public Time getTime(String a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public URL getURL(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public RowId getRowId(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setRowId(String a0, RowId a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setNString(String a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setNCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setNClob(String a0, NClob a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setClob(String a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setBlob(String a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setNClob(String a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public NClob getNClob(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setSQLXML(String a0, SQLXML a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public SQLXML getSQLXML(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public String getNString(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public Reader getNCharacterStream(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public Reader getCharacterStream(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setBlob(String a0, Blob a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setClob(String a0, Clob a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setAsciiStream(String a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setBinaryStream(String a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setAsciiStream(String a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setBinaryStream(String a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setCharacterStream(String a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setNCharacterStream(String a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setClob(String a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setBlob(String a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public void setNClob(String a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
    @Override public <T> T getObject(String a0, Class<T> a1) throws SQLException { throw new SQLFeatureNotSupportedException("named parameters"); }
}
