package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

/** A pooled callable statement as the caller sees it (see BasePreparedStatementPoolable). */
public class BaseCallableStatementPoolable extends BasePreparedStatementPoolable implements CallableStatement {

    public BaseCallableStatementPoolable() {
    }

    public BaseCallableStatementPoolable(BaseCallableStatement statement, StatementPool pool) {
        init(statement, pool);
    }

    public void init(BaseCallableStatement statement, StatementPool pool) {
        super.init(statement, pool);
    }

    @Override public void registerOutParameter(int a0, int a1) throws SQLException { ((BaseCallableStatement) target()).registerOutParameter(a0, a1); }
    @Override public void registerOutParameter(int a0, int a1, int a2) throws SQLException { ((BaseCallableStatement) target()).registerOutParameter(a0, a1, a2); }
    @Override public boolean wasNull() throws SQLException { return ((BaseCallableStatement) target()).wasNull(); }
    @Override public String getString(int a0) throws SQLException { return ((BaseCallableStatement) target()).getString(a0); }
    @Override public boolean getBoolean(int a0) throws SQLException { return ((BaseCallableStatement) target()).getBoolean(a0); }
    @Override public byte getByte(int a0) throws SQLException { return ((BaseCallableStatement) target()).getByte(a0); }
    @Override public short getShort(int a0) throws SQLException { return ((BaseCallableStatement) target()).getShort(a0); }
    @Override public int getInt(int a0) throws SQLException { return ((BaseCallableStatement) target()).getInt(a0); }
    @Override public long getLong(int a0) throws SQLException { return ((BaseCallableStatement) target()).getLong(a0); }
    @Override public float getFloat(int a0) throws SQLException { return ((BaseCallableStatement) target()).getFloat(a0); }
    @Override public double getDouble(int a0) throws SQLException { return ((BaseCallableStatement) target()).getDouble(a0); }
    @Override public BigDecimal getBigDecimal(int a0, int a1) throws SQLException { return ((BaseCallableStatement) target()).getBigDecimal(a0, a1); }
    @Override public byte[] getBytes(int a0) throws SQLException { return ((BaseCallableStatement) target()).getBytes(a0); }
    @Override public Date getDate(int a0) throws SQLException { return ((BaseCallableStatement) target()).getDate(a0); }
    @Override public Time getTime(int a0) throws SQLException { return ((BaseCallableStatement) target()).getTime(a0); }
    @Override public Timestamp getTimestamp(int a0) throws SQLException { return ((BaseCallableStatement) target()).getTimestamp(a0); }
    @Override public Object getObject(int a0) throws SQLException { return ((BaseCallableStatement) target()).getObject(a0); }
    @Override public BigDecimal getBigDecimal(int a0) throws SQLException { return ((BaseCallableStatement) target()).getBigDecimal(a0); }
    @Override public Object getObject(int a0, Map<String, Class<?>> a1) throws SQLException { return ((BaseCallableStatement) target()).getObject(a0, a1); }
    @Override public Ref getRef(int a0) throws SQLException { return ((BaseCallableStatement) target()).getRef(a0); }
    @Override public Blob getBlob(int a0) throws SQLException { return ((BaseCallableStatement) target()).getBlob(a0); }
    @Override public Clob getClob(int a0) throws SQLException { return ((BaseCallableStatement) target()).getClob(a0); }
    @Override public Array getArray(int a0) throws SQLException { return ((BaseCallableStatement) target()).getArray(a0); }
    @Override public Date getDate(int a0, Calendar a1) throws SQLException { return ((BaseCallableStatement) target()).getDate(a0, a1); }
    @Override public Time getTime(int a0, Calendar a1) throws SQLException { return ((BaseCallableStatement) target()).getTime(a0, a1); }
    @Override public Timestamp getTimestamp(int a0, Calendar a1) throws SQLException { return ((BaseCallableStatement) target()).getTimestamp(a0, a1); }
    @Override public void registerOutParameter(int a0, int a1, String a2) throws SQLException { ((BaseCallableStatement) target()).registerOutParameter(a0, a1, a2); }
    @Override public void registerOutParameter(String a0, int a1) throws SQLException { ((BaseCallableStatement) target()).registerOutParameter(a0, a1); }
    @Override public void registerOutParameter(String a0, int a1, int a2) throws SQLException { ((BaseCallableStatement) target()).registerOutParameter(a0, a1, a2); }
    @Override public void registerOutParameter(String a0, int a1, String a2) throws SQLException { ((BaseCallableStatement) target()).registerOutParameter(a0, a1, a2); }
    @Override public URL getURL(int a0) throws SQLException { return ((BaseCallableStatement) target()).getURL(a0); }
    @Override public void setURL(String a0, URL a1) throws SQLException { ((BaseCallableStatement) target()).setURL(a0, a1); }
    @Override public void setNull(String a0, int a1) throws SQLException { ((BaseCallableStatement) target()).setNull(a0, a1); }
    @Override public void setBoolean(String a0, boolean a1) throws SQLException { ((BaseCallableStatement) target()).setBoolean(a0, a1); }
    @Override public void setByte(String a0, byte a1) throws SQLException { ((BaseCallableStatement) target()).setByte(a0, a1); }
    @Override public void setShort(String a0, short a1) throws SQLException { ((BaseCallableStatement) target()).setShort(a0, a1); }
    @Override public void setInt(String a0, int a1) throws SQLException { ((BaseCallableStatement) target()).setInt(a0, a1); }
    @Override public void setLong(String a0, long a1) throws SQLException { ((BaseCallableStatement) target()).setLong(a0, a1); }
    @Override public void setFloat(String a0, float a1) throws SQLException { ((BaseCallableStatement) target()).setFloat(a0, a1); }
    @Override public void setDouble(String a0, double a1) throws SQLException { ((BaseCallableStatement) target()).setDouble(a0, a1); }
    @Override public void setBigDecimal(String a0, BigDecimal a1) throws SQLException { ((BaseCallableStatement) target()).setBigDecimal(a0, a1); }
    @Override public void setString(String a0, String a1) throws SQLException { ((BaseCallableStatement) target()).setString(a0, a1); }
    @Override public void setBytes(String a0, byte[] a1) throws SQLException { ((BaseCallableStatement) target()).setBytes(a0, a1); }
    @Override public void setDate(String a0, Date a1) throws SQLException { ((BaseCallableStatement) target()).setDate(a0, a1); }
    @Override public void setTime(String a0, Time a1) throws SQLException { ((BaseCallableStatement) target()).setTime(a0, a1); }
    @Override public void setTimestamp(String a0, Timestamp a1) throws SQLException { ((BaseCallableStatement) target()).setTimestamp(a0, a1); }
    @Override public void setAsciiStream(String a0, InputStream a1, int a2) throws SQLException { ((BaseCallableStatement) target()).setAsciiStream(a0, a1, a2); }
    @Override public void setBinaryStream(String a0, InputStream a1, int a2) throws SQLException { ((BaseCallableStatement) target()).setBinaryStream(a0, a1, a2); }
    @Override public void setObject(String a0, Object a1, int a2, int a3) throws SQLException { ((BaseCallableStatement) target()).setObject(a0, a1, a2, a3); }
    @Override public void setObject(String a0, Object a1, int a2) throws SQLException { ((BaseCallableStatement) target()).setObject(a0, a1, a2); }
    @Override public void setObject(String a0, Object a1) throws SQLException { ((BaseCallableStatement) target()).setObject(a0, a1); }
    @Override public void setCharacterStream(String a0, Reader a1, int a2) throws SQLException { ((BaseCallableStatement) target()).setCharacterStream(a0, a1, a2); }
    @Override public void setDate(String a0, Date a1, Calendar a2) throws SQLException { ((BaseCallableStatement) target()).setDate(a0, a1, a2); }
    @Override public void setTime(String a0, Time a1, Calendar a2) throws SQLException { ((BaseCallableStatement) target()).setTime(a0, a1, a2); }
    @Override public void setTimestamp(String a0, Timestamp a1, Calendar a2) throws SQLException { ((BaseCallableStatement) target()).setTimestamp(a0, a1, a2); }
    @Override public void setNull(String a0, int a1, String a2) throws SQLException { ((BaseCallableStatement) target()).setNull(a0, a1, a2); }
    @Override public String getString(String a0) throws SQLException { return ((BaseCallableStatement) target()).getString(a0); }
    @Override public boolean getBoolean(String a0) throws SQLException { return ((BaseCallableStatement) target()).getBoolean(a0); }
    @Override public byte getByte(String a0) throws SQLException { return ((BaseCallableStatement) target()).getByte(a0); }
    @Override public short getShort(String a0) throws SQLException { return ((BaseCallableStatement) target()).getShort(a0); }
    @Override public int getInt(String a0) throws SQLException { return ((BaseCallableStatement) target()).getInt(a0); }
    @Override public long getLong(String a0) throws SQLException { return ((BaseCallableStatement) target()).getLong(a0); }
    @Override public float getFloat(String a0) throws SQLException { return ((BaseCallableStatement) target()).getFloat(a0); }
    @Override public double getDouble(String a0) throws SQLException { return ((BaseCallableStatement) target()).getDouble(a0); }
    @Override public byte[] getBytes(String a0) throws SQLException { return ((BaseCallableStatement) target()).getBytes(a0); }
    @Override public Date getDate(String a0) throws SQLException { return ((BaseCallableStatement) target()).getDate(a0); }
    @Override public Time getTime(String a0) throws SQLException { return ((BaseCallableStatement) target()).getTime(a0); }
    @Override public Timestamp getTimestamp(String a0) throws SQLException { return ((BaseCallableStatement) target()).getTimestamp(a0); }
    @Override public Object getObject(String a0) throws SQLException { return ((BaseCallableStatement) target()).getObject(a0); }
    @Override public BigDecimal getBigDecimal(String a0) throws SQLException { return ((BaseCallableStatement) target()).getBigDecimal(a0); }
    @Override public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException { return ((BaseCallableStatement) target()).getObject(a0, a1); }
    @Override public Ref getRef(String a0) throws SQLException { return ((BaseCallableStatement) target()).getRef(a0); }
    @Override public Blob getBlob(String a0) throws SQLException { return ((BaseCallableStatement) target()).getBlob(a0); }
    @Override public Clob getClob(String a0) throws SQLException { return ((BaseCallableStatement) target()).getClob(a0); }
    @Override public Array getArray(String a0) throws SQLException { return ((BaseCallableStatement) target()).getArray(a0); }
    @Override public Date getDate(String a0, Calendar a1) throws SQLException { return ((BaseCallableStatement) target()).getDate(a0, a1); }
    @Override public Time getTime(String a0, Calendar a1) throws SQLException { return ((BaseCallableStatement) target()).getTime(a0, a1); }
    @Override public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException { return ((BaseCallableStatement) target()).getTimestamp(a0, a1); }
    @Override public URL getURL(String a0) throws SQLException { return ((BaseCallableStatement) target()).getURL(a0); }
    @Override public RowId getRowId(int a0) throws SQLException { return ((BaseCallableStatement) target()).getRowId(a0); }
    @Override public RowId getRowId(String a0) throws SQLException { return ((BaseCallableStatement) target()).getRowId(a0); }
    @Override public void setRowId(String a0, RowId a1) throws SQLException { ((BaseCallableStatement) target()).setRowId(a0, a1); }
    @Override public void setNString(String a0, String a1) throws SQLException { ((BaseCallableStatement) target()).setNString(a0, a1); }
    @Override public void setNCharacterStream(String a0, Reader a1, long a2) throws SQLException { ((BaseCallableStatement) target()).setNCharacterStream(a0, a1, a2); }
    @Override public void setNClob(String a0, NClob a1) throws SQLException { ((BaseCallableStatement) target()).setNClob(a0, a1); }
    @Override public void setClob(String a0, Reader a1, long a2) throws SQLException { ((BaseCallableStatement) target()).setClob(a0, a1, a2); }
    @Override public void setBlob(String a0, InputStream a1, long a2) throws SQLException { ((BaseCallableStatement) target()).setBlob(a0, a1, a2); }
    @Override public void setNClob(String a0, Reader a1, long a2) throws SQLException { ((BaseCallableStatement) target()).setNClob(a0, a1, a2); }
    @Override public NClob getNClob(int a0) throws SQLException { return ((BaseCallableStatement) target()).getNClob(a0); }
    @Override public NClob getNClob(String a0) throws SQLException { return ((BaseCallableStatement) target()).getNClob(a0); }
    @Override public void setSQLXML(String a0, SQLXML a1) throws SQLException { ((BaseCallableStatement) target()).setSQLXML(a0, a1); }
    @Override public SQLXML getSQLXML(int a0) throws SQLException { return ((BaseCallableStatement) target()).getSQLXML(a0); }
    @Override public SQLXML getSQLXML(String a0) throws SQLException { return ((BaseCallableStatement) target()).getSQLXML(a0); }
    @Override public String getNString(int a0) throws SQLException { return ((BaseCallableStatement) target()).getNString(a0); }
    @Override public String getNString(String a0) throws SQLException { return ((BaseCallableStatement) target()).getNString(a0); }
    @Override public Reader getNCharacterStream(int a0) throws SQLException { return ((BaseCallableStatement) target()).getNCharacterStream(a0); }
    @Override public Reader getNCharacterStream(String a0) throws SQLException { return ((BaseCallableStatement) target()).getNCharacterStream(a0); }
    @Override public Reader getCharacterStream(int a0) throws SQLException { return ((BaseCallableStatement) target()).getCharacterStream(a0); }
    @Override public Reader getCharacterStream(String a0) throws SQLException { return ((BaseCallableStatement) target()).getCharacterStream(a0); }
    @Override public void setBlob(String a0, Blob a1) throws SQLException { ((BaseCallableStatement) target()).setBlob(a0, a1); }
    @Override public void setClob(String a0, Clob a1) throws SQLException { ((BaseCallableStatement) target()).setClob(a0, a1); }
    @Override public void setAsciiStream(String a0, InputStream a1, long a2) throws SQLException { ((BaseCallableStatement) target()).setAsciiStream(a0, a1, a2); }
    @Override public void setBinaryStream(String a0, InputStream a1, long a2) throws SQLException { ((BaseCallableStatement) target()).setBinaryStream(a0, a1, a2); }
    @Override public void setCharacterStream(String a0, Reader a1, long a2) throws SQLException { ((BaseCallableStatement) target()).setCharacterStream(a0, a1, a2); }
    @Override public void setAsciiStream(String a0, InputStream a1) throws SQLException { ((BaseCallableStatement) target()).setAsciiStream(a0, a1); }
    @Override public void setBinaryStream(String a0, InputStream a1) throws SQLException { ((BaseCallableStatement) target()).setBinaryStream(a0, a1); }
    @Override public void setCharacterStream(String a0, Reader a1) throws SQLException { ((BaseCallableStatement) target()).setCharacterStream(a0, a1); }
    @Override public void setNCharacterStream(String a0, Reader a1) throws SQLException { ((BaseCallableStatement) target()).setNCharacterStream(a0, a1); }
    @Override public void setClob(String a0, Reader a1) throws SQLException { ((BaseCallableStatement) target()).setClob(a0, a1); }
    @Override public void setBlob(String a0, InputStream a1) throws SQLException { ((BaseCallableStatement) target()).setBlob(a0, a1); }
    @Override public void setNClob(String a0, Reader a1) throws SQLException { ((BaseCallableStatement) target()).setNClob(a0, a1); }
    @Override public <T> T getObject(int a0, Class<T> a1) throws SQLException { return ((BaseCallableStatement) target()).getObject(a0, a1); }
    @Override public <T> T getObject(String a0, Class<T> a1) throws SQLException { return ((BaseCallableStatement) target()).getObject(a0, a1); }
}
