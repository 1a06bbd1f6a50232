package com.zalmeto.aperturedatastudio.jdbc.rightnowcloud;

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
import java.util.Calendar;
import java.util.Map;

/**
 * A CallableStatement of a cloud connection: CALL of a procedure of the service, written as SQL
 * or as the escape {call procedure(...)}. The procedures take input parameters by position and
 * give their values as a result set; none has output parameters.
 */
public class CloudCallableStatement extends CloudStatement implements CallableStatement {

    CloudCallableStatement(CloudJdbcConnection connection, String sql) throws SQLException {
        super(connection, unescape(sql));
    }

    /** {call x(...)} becomes CALL x(...); other text stays as it is. */
    static String unescape(String sql) {
        String text = sql.trim();
        if (text.startsWith("{") && text.endsWith("}"))
            return text.substring(1, text.length() - 1).trim();
        return sql;
    }

    private static SQLException noOutput() {
        return new SQLException("The procedures of the service have no output parameters", "07009");
    }

    private static SQLException named() {
        return new SQLFeatureNotSupportedException("Parameters are set by position");
    }

    @Override public <T> T getObject(String a0, Class<T> a1) throws SQLException { throw noOutput(); }
    @Override public <T> T getObject(int a0, Class<T> a1) throws SQLException { throw noOutput(); }
    @Override public Array getArray(String a0) throws SQLException { throw noOutput(); }
    @Override public Array getArray(int a0) throws SQLException { throw noOutput(); }
    @Override public BigDecimal getBigDecimal(String a0) throws SQLException { throw noOutput(); }
    @Override public BigDecimal getBigDecimal(int a0) throws SQLException { throw noOutput(); }
    @Override public BigDecimal getBigDecimal(int a0, int a1) throws SQLException { throw noOutput(); }
    @Override public Blob getBlob(String a0) throws SQLException { throw noOutput(); }
    @Override public Blob getBlob(int a0) throws SQLException { throw noOutput(); }
    @Override public Clob getClob(String a0) throws SQLException { throw noOutput(); }
    @Override public Clob getClob(int a0) throws SQLException { throw noOutput(); }
    @Override public Date getDate(String a0) throws SQLException { throw noOutput(); }
    @Override public Date getDate(String a0, Calendar a1) throws SQLException { throw noOutput(); }
    @Override public Date getDate(int a0) throws SQLException { throw noOutput(); }
    @Override public Date getDate(int a0, Calendar a1) throws SQLException { throw noOutput(); }
    @Override public NClob getNClob(String a0) throws SQLException { throw noOutput(); }
    @Override public NClob getNClob(int a0) throws SQLException { throw noOutput(); }
    @Override public Object getObject(String a0) throws SQLException { throw noOutput(); }
    @Override public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException { throw noOutput(); }
    @Override public Object getObject(int a0) throws SQLException { throw noOutput(); }
    @Override public Object getObject(int a0, Map<String, Class<?>> a1) throws SQLException { throw noOutput(); }
    @Override public Reader getCharacterStream(String a0) throws SQLException { throw noOutput(); }
    @Override public Reader getCharacterStream(int a0) throws SQLException { throw noOutput(); }
    @Override public Reader getNCharacterStream(String a0) throws SQLException { throw noOutput(); }
    @Override public Reader getNCharacterStream(int a0) throws SQLException { throw noOutput(); }
    @Override public Ref getRef(String a0) throws SQLException { throw noOutput(); }
    @Override public Ref getRef(int a0) throws SQLException { throw noOutput(); }
    @Override public RowId getRowId(String a0) throws SQLException { throw noOutput(); }
    @Override public RowId getRowId(int a0) throws SQLException { throw noOutput(); }
    @Override public SQLXML getSQLXML(String a0) throws SQLException { throw noOutput(); }
    @Override public SQLXML getSQLXML(int a0) throws SQLException { throw noOutput(); }
    @Override public String getNString(String a0) throws SQLException { throw noOutput(); }
    @Override public String getNString(int a0) throws SQLException { throw noOutput(); }
    @Override public String getString(String a0) throws SQLException { throw noOutput(); }
    @Override public String getString(int a0) throws SQLException { throw noOutput(); }
    @Override public Time getTime(String a0) throws SQLException { throw noOutput(); }
    @Override public Time getTime(String a0, Calendar a1) throws SQLException { throw noOutput(); }
    @Override public Time getTime(int a0) throws SQLException { throw noOutput(); }
    @Override public Time getTime(int a0, Calendar a1) throws SQLException { throw noOutput(); }
    @Override public Timestamp getTimestamp(String a0) throws SQLException { throw noOutput(); }
    @Override public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException { throw noOutput(); }
    @Override public Timestamp getTimestamp(int a0) throws SQLException { throw noOutput(); }
    @Override public Timestamp getTimestamp(int a0, Calendar a1) throws SQLException { throw noOutput(); }
    @Override public URL getURL(String a0) throws SQLException { throw noOutput(); }
    @Override public URL getURL(int a0) throws SQLException { throw noOutput(); }
    @Override public boolean getBoolean(String a0) throws SQLException { throw noOutput(); }
    @Override public boolean getBoolean(int a0) throws SQLException { throw noOutput(); }
    @Override public boolean wasNull() throws SQLException { throw noOutput(); }
    @Override public byte getByte(String a0) throws SQLException { throw noOutput(); }
    @Override public byte getByte(int a0) throws SQLException { throw noOutput(); }
    @Override public byte[] getBytes(String a0) throws SQLException { throw noOutput(); }
    @Override public byte[] getBytes(int a0) throws SQLException { throw noOutput(); }
    @Override public double getDouble(String a0) throws SQLException { throw noOutput(); }
    @Override public double getDouble(int a0) throws SQLException { throw noOutput(); }
    @Override public float getFloat(String a0) throws SQLException { throw noOutput(); }
    @Override public float getFloat(int a0) throws SQLException { throw noOutput(); }
    @Override public int getInt(String a0) throws SQLException { throw noOutput(); }
    @Override public int getInt(int a0) throws SQLException { throw noOutput(); }
    @Override public long getLong(String a0) throws SQLException { throw noOutput(); }
    @Override public long getLong(int a0) throws SQLException { throw noOutput(); }
    @Override public short getShort(String a0) throws SQLException { throw noOutput(); }
    @Override public short getShort(int a0) throws SQLException { throw noOutput(); }
    @Override public void registerOutParameter(String a0, int a1) throws SQLException { throw noOutput(); }
    @Override public void registerOutParameter(String a0, int a1, String a2) throws SQLException { throw noOutput(); }
    @Override public void registerOutParameter(String a0, int a1, int a2) throws SQLException { throw noOutput(); }
    @Override public void registerOutParameter(int a0, int a1) throws SQLException { throw noOutput(); }
    @Override public void registerOutParameter(int a0, int a1, String a2) throws SQLException { throw noOutput(); }
    @Override public void registerOutParameter(int a0, int a1, int a2) throws SQLException { throw noOutput(); }
    @Override public void setAsciiStream(String a0, InputStream a1) throws SQLException { throw named(); }
    @Override public void setAsciiStream(String a0, InputStream a1, int a2) throws SQLException { throw named(); }
    @Override public void setAsciiStream(String a0, InputStream a1, long a2) throws SQLException { throw named(); }
    @Override public void setBigDecimal(String a0, BigDecimal a1) throws SQLException { throw named(); }
    @Override public void setBinaryStream(String a0, InputStream a1) throws SQLException { throw named(); }
    @Override public void setBinaryStream(String a0, InputStream a1, int a2) throws SQLException { throw named(); }
    @Override public void setBinaryStream(String a0, InputStream a1, long a2) throws SQLException { throw named(); }
    @Override public void setBlob(String a0, Blob a1) throws SQLException { throw named(); }
    @Override public void setBlob(String a0, InputStream a1) throws SQLException { throw named(); }
    @Override public void setBlob(String a0, InputStream a1, long a2) throws SQLException { throw named(); }
    @Override public void setBoolean(String a0, boolean a1) throws SQLException { throw named(); }
    @Override public void setByte(String a0, byte a1) throws SQLException { throw named(); }
    @Override public void setBytes(String a0, byte[] a1) throws SQLException { throw named(); }
    @Override public void setCharacterStream(String a0, Reader a1) throws SQLException { throw named(); }
    @Override public void setCharacterStream(String a0, Reader a1, int a2) throws SQLException { throw named(); }
    @Override public void setCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw named(); }
    @Override public void setClob(String a0, Clob a1) throws SQLException { throw named(); }
    @Override public void setClob(String a0, Reader a1) throws SQLException { throw named(); }
    @Override public void setClob(String a0, Reader a1, long a2) throws SQLException { throw named(); }
    @Override public void setDate(String a0, Date a1) throws SQLException { throw named(); }
    @Override public void setDate(String a0, Date a1, Calendar a2) throws SQLException { throw named(); }
    @Override public void setDouble(String a0, double a1) throws SQLException { throw named(); }
    @Override public void setFloat(String a0, float a1) throws SQLException { throw named(); }
    @Override public void setInt(String a0, int a1) throws SQLException { throw named(); }
    @Override public void setLong(String a0, long a1) throws SQLException { throw named(); }
    @Override public void setNCharacterStream(String a0, Reader a1) throws SQLException { throw named(); }
    @Override public void setNCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw named(); }
    @Override public void setNClob(String a0, NClob a1) throws SQLException { throw named(); }
    @Override public void setNClob(String a0, Reader a1) throws SQLException { throw named(); }
    @Override public void setNClob(String a0, Reader a1, long a2) throws SQLException { throw named(); }
    @Override public void setNString(String a0, String a1) throws SQLException { throw named(); }
    @Override public void setNull(String a0, int a1) throws SQLException { throw named(); }
    @Override public void setNull(String a0, int a1, String a2) throws SQLException { throw named(); }
    @Override public void setObject(String a0, Object a1) throws SQLException { throw named(); }
    @Override public void setObject(String a0, Object a1, int a2) throws SQLException { throw named(); }
    @Override public void setObject(String a0, Object a1, int a2, int a3) throws SQLException { throw named(); }
    @Override public void setRowId(String a0, RowId a1) throws SQLException { throw named(); }
    @Override public void setSQLXML(String a0, SQLXML a1) throws SQLException { throw named(); }
    @Override public void setShort(String a0, short a1) throws SQLException { throw named(); }
    @Override public void setString(String a0, String a1) throws SQLException { throw named(); }
    @Override public void setTime(String a0, Time a1) throws SQLException { throw named(); }
    @Override public void setTime(String a0, Time a1, Calendar a2) throws SQLException { throw named(); }
    @Override public void setTimestamp(String a0, Timestamp a1) throws SQLException { throw named(); }
    @Override public void setTimestamp(String a0, Timestamp a1, Calendar a2) throws SQLException { throw named(); }
    @Override public void setURL(String a0, URL a1) throws SQLException { throw named(); }
}
