package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

/**
 * A procedure call on any JDBC connection: prepare(sql) makes the call ({call ...}) on the
 * connection, and the CallableStatement methods act on the latest call prepared.
 */
public class BaseCallbleStatement implements CallableStatement {
    private Connection connection;
    private CallableStatement call;
    private boolean closed;

    public BaseCallbleStatement() {
    }

    public BaseCallbleStatement(Connection connection) {
        init(connection);
    }

    public void init(Connection connection) {
        this.connection = connection;
    }

    /** Prepares the call, closing the one prepared before. */
    public void prepare(String sql) throws SQLException {
        if (call != null) call.close();
        call = connection.prepareCall(sql);
    }

    private CallableStatement call() throws SQLException {
        if (closed || call == null) throw new SQLException("No call prepared", "HY010");
        return call;
    }

    @Override
    public void close() throws SQLException {
        closed = true;
        if (call != null) call.close();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override public void registerOutParameter(int a0, int a1) throws SQLException { call().registerOutParameter(a0, a1); }
    @Override public void registerOutParameter(int a0, int a1, int a2) throws SQLException { call().registerOutParameter(a0, a1, a2); }
    @Override public boolean wasNull() throws SQLException { return call().wasNull(); }
    @Override public String getString(int a0) throws SQLException { return call().getString(a0); }
    @Override public boolean getBoolean(int a0) throws SQLException { return call().getBoolean(a0); }
    @Override public byte getByte(int a0) throws SQLException { return call().getByte(a0); }
    @Override public short getShort(int a0) throws SQLException { return call().getShort(a0); }
    @Override public int getInt(int a0) throws SQLException { return call().getInt(a0); }
    @Override public long getLong(int a0) throws SQLException { return call().getLong(a0); }
    @Override public float getFloat(int a0) throws SQLException { return call().getFloat(a0); }
    @Override public double getDouble(int a0) throws SQLException { return call().getDouble(a0); }
    @Override public BigDecimal getBigDecimal(int a0, int a1) throws SQLException { return call().getBigDecimal(a0, a1); }
    @Override public byte[] getBytes(int a0) throws SQLException { return call().getBytes(a0); }
    @Override public Date getDate(int a0) throws SQLException { return call().getDate(a0); }
    @Override public Time getTime(int a0) throws SQLException { return call().getTime(a0); }
    @Override public Timestamp getTimestamp(int a0) throws SQLException { return call().getTimestamp(a0); }
    @Override public Object getObject(int a0) throws SQLException { return call().getObject(a0); }
    @Override public BigDecimal getBigDecimal(int a0) throws SQLException { return call().getBigDecimal(a0); }
    @Override public Object getObject(int a0, Map<String, Class<?>> a1) throws SQLException { return call().getObject(a0, a1); }
    @Override public Ref getRef(int a0) throws SQLException { return call().getRef(a0); }
    @Override public Blob getBlob(int a0) throws SQLException { return call().getBlob(a0); }
    @Override public Clob getClob(int a0) throws SQLException { return call().getClob(a0); }
    @Override public Array getArray(int a0) throws SQLException { return call().getArray(a0); }
    @Override public Date getDate(int a0, Calendar a1) throws SQLException { return call().getDate(a0, a1); }
    @Override public Time getTime(int a0, Calendar a1) throws SQLException { return call().getTime(a0, a1); }
    @Override public Timestamp getTimestamp(int a0, Calendar a1) throws SQLException { return call().getTimestamp(a0, a1); }
    @Override public void registerOutParameter(int a0, int a1, String a2) throws SQLException { call().registerOutParameter(a0, a1, a2); }
    @Override public void registerOutParameter(String a0, int a1) throws SQLException { call().registerOutParameter(a0, a1); }
    @Override public void registerOutParameter(String a0, int a1, int a2) throws SQLException { call().registerOutParameter(a0, a1, a2); }
    @Override public void registerOutParameter(String a0, int a1, String a2) throws SQLException { call().registerOutParameter(a0, a1, a2); }
    @Override public URL getURL(int a0) throws SQLException { return call().getURL(a0); }
    @Override public void setURL(String a0, URL a1) throws SQLException { call().setURL(a0, a1); }
    @Override public void setNull(String a0, int a1) throws SQLException { call().setNull(a0, a1); }
    @Override public void setBoolean(String a0, boolean a1) throws SQLException { call().setBoolean(a0, a1); }
    @Override public void setByte(String a0, byte a1) throws SQLException { call().setByte(a0, a1); }
    @Override public void setShort(String a0, short a1) throws SQLException { call().setShort(a0, a1); }
    @Override public void setInt(String a0, int a1) throws SQLException { call().setInt(a0, a1); }
    @Override public void setLong(String a0, long a1) throws SQLException { call().setLong(a0, a1); }
    @Override public void setFloat(String a0, float a1) throws SQLException { call().setFloat(a0, a1); }
    @Override public void setDouble(String a0, double a1) throws SQLException { call().setDouble(a0, a1); }
    @Override public void setBigDecimal(String a0, BigDecimal a1) throws SQLException { call().setBigDecimal(a0, a1); }
    @Override public void setString(String a0, String a1) throws SQLException { call().setString(a0, a1); }
    @Override public void setBytes(String a0, byte[] a1) throws SQLException { call().setBytes(a0, a1); }
    @Override public void setDate(String a0, Date a1) throws SQLException { call().setDate(a0, a1); }
    @Override public void setTime(String a0, Time a1) throws SQLException { call().setTime(a0, a1); }
    @Override public void setTimestamp(String a0, Timestamp a1) throws SQLException { call().setTimestamp(a0, a1); }
    @Override public void setAsciiStream(String a0, InputStream a1, int a2) throws SQLException { call().setAsciiStream(a0, a1, a2); }
    @Override public void setBinaryStream(String a0, InputStream a1, int a2) throws SQLException { call().setBinaryStream(a0, a1, a2); }
    @Override public void setObject(String a0, Object a1, int a2, int a3) throws SQLException { call().setObject(a0, a1, a2, a3); }
    @Override public void setObject(String a0, Object a1, int a2) throws SQLException { call().setObject(a0, a1, a2); }
    @Override public void setObject(String a0, Object a1) throws SQLException { call().setObject(a0, a1); }
    @Override public void setCharacterStream(String a0, Reader a1, int a2) throws SQLException { call().setCharacterStream(a0, a1, a2); }
    @Override public void setDate(String a0, Date a1, Calendar a2) throws SQLException { call().setDate(a0, a1, a2); }
    @Override public void setTime(String a0, Time a1, Calendar a2) throws SQLException { call().setTime(a0, a1, a2); }
    @Override public void setTimestamp(String a0, Timestamp a1, Calendar a2) throws SQLException { call().setTimestamp(a0, a1, a2); }
    @Override public void setNull(String a0, int a1, String a2) throws SQLException { call().setNull(a0, a1, a2); }
    @Override public String getString(String a0) throws SQLException { return call().getString(a0); }
    @Override public boolean getBoolean(String a0) throws SQLException { return call().getBoolean(a0); }
    @Override public byte getByte(String a0) throws SQLException { return call().getByte(a0); }
    @Override public short getShort(String a0) throws SQLException { return call().getShort(a0); }
    @Override public int getInt(String a0) throws SQLException { return call().getInt(a0); }
    @Override public long getLong(String a0) throws SQLException { return call().getLong(a0); }
    @Override public float getFloat(String a0) throws SQLException { return call().getFloat(a0); }
    @Override public double getDouble(String a0) throws SQLException { return call().getDouble(a0); }
    @Override public byte[] getBytes(String a0) throws SQLException { return call().getBytes(a0); }
    @Override public Date getDate(String a0) throws SQLException { return call().getDate(a0); }
    @Override public Time getTime(String a0) throws SQLException { return call().getTime(a0); }
    @Override public Timestamp getTimestamp(String a0) throws SQLException { return call().getTimestamp(a0); }
    @Override public Object getObject(String a0) throws SQLException { return call().getObject(a0); }
    @Override public BigDecimal getBigDecimal(String a0) throws SQLException { return call().getBigDecimal(a0); }
    @Override public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException { return call().getObject(a0, a1); }
    @Override public Ref getRef(String a0) throws SQLException { return call().getRef(a0); }
    @Override public Blob getBlob(String a0) throws SQLException { return call().getBlob(a0); }
    @Override public Clob getClob(String a0) throws SQLException { return call().getClob(a0); }
    @Override public Array getArray(String a0) throws SQLException { return call().getArray(a0); }
    @Override public Date getDate(String a0, Calendar a1) throws SQLException { return call().getDate(a0, a1); }
    @Override public Time getTime(String a0, Calendar a1) throws SQLException { return call().getTime(a0, a1); }
    @Override public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException { return call().getTimestamp(a0, a1); }
    @Override public URL getURL(String a0) throws SQLException { return call().getURL(a0); }
    @Override public RowId getRowId(int a0) throws SQLException { return call().getRowId(a0); }
    @Override public RowId getRowId(String a0) throws SQLException { return call().getRowId(a0); }
    @Override public void setRowId(String a0, RowId a1) throws SQLException { call().setRowId(a0, a1); }
    @Override public void setNString(String a0, String a1) throws SQLException { call().setNString(a0, a1); }
    @Override public void setNCharacterStream(String a0, Reader a1, long a2) throws SQLException { call().setNCharacterStream(a0, a1, a2); }
    @Override public void setNClob(String a0, NClob a1) throws SQLException { call().setNClob(a0, a1); }
    @Override public void setClob(String a0, Reader a1, long a2) throws SQLException { call().setClob(a0, a1, a2); }
    @Override public void setBlob(String a0, InputStream a1, long a2) throws SQLException { call().setBlob(a0, a1, a2); }
    @Override public void setNClob(String a0, Reader a1, long a2) throws SQLException { call().setNClob(a0, a1, a2); }
    @Override public NClob getNClob(int a0) throws SQLException { return call().getNClob(a0); }
    @Override public NClob getNClob(String a0) throws SQLException { return call().getNClob(a0); }
    @Override public void setSQLXML(String a0, SQLXML a1) throws SQLException { call().setSQLXML(a0, a1); }
    @Override public SQLXML getSQLXML(int a0) throws SQLException { return call().getSQLXML(a0); }
    @Override public SQLXML getSQLXML(String a0) throws SQLException { return call().getSQLXML(a0); }
    @Override public String getNString(int a0) throws SQLException { return call().getNString(a0); }
    @Override public String getNString(String a0) throws SQLException { return call().getNString(a0); }
    @Override public Reader getNCharacterStream(int a0) throws SQLException { return call().getNCharacterStream(a0); }
    @Override public Reader getNCharacterStream(String a0) throws SQLException { return call().getNCharacterStream(a0); }
    @Override public Reader getCharacterStream(int a0) throws SQLException { return call().getCharacterStream(a0); }
    @Override public Reader getCharacterStream(String a0) throws SQLException { return call().getCharacterStream(a0); }
    @Override public void setBlob(String a0, Blob a1) throws SQLException { call().setBlob(a0, a1); }
    @Override public void setClob(String a0, Clob a1) throws SQLException { call().setClob(a0, a1); }
    @Override public void setAsciiStream(String a0, InputStream a1, long a2) throws SQLException { call().setAsciiStream(a0, a1, a2); }
    @Override public void setBinaryStream(String a0, InputStream a1, long a2) throws SQLException { call().setBinaryStream(a0, a1, a2); }
    @Override public void setCharacterStream(String a0, Reader a1, long a2) throws SQLException { call().setCharacterStream(a0, a1, a2); }
    @Override public void setAsciiStream(String a0, InputStream a1) throws SQLException { call().setAsciiStream(a0, a1); }
    @Override public void setBinaryStream(String a0, InputStream a1) throws SQLException { call().setBinaryStream(a0, a1); }
    @Override public void setCharacterStream(String a0, Reader a1) throws SQLException { call().setCharacterStream(a0, a1); }
    @Override public void setNCharacterStream(String a0, Reader a1) throws SQLException { call().setNCharacterStream(a0, a1); }
    @Override public void setClob(String a0, Reader a1) throws SQLException { call().setClob(a0, a1); }
    @Override public void setBlob(String a0, InputStream a1) throws SQLException { call().setBlob(a0, a1); }
    @Override public void setNClob(String a0, Reader a1) throws SQLException { call().setNClob(a0, a1); }
    @Override public <T> T getObject(int a0, Class<T> a1) throws SQLException { return call().getObject(a0, a1); }
    @Override public <T> T getObject(String a0, Class<T> a1) throws SQLException { return call().getObject(a0, a1); }
    @Override public ResultSet executeQuery() throws SQLException { return call().executeQuery(); }
    @Override public int executeUpdate() throws SQLException { return call().executeUpdate(); }
    @Override public void setNull(int a0, int a1) throws SQLException { call().setNull(a0, a1); }
    @Override public void setBoolean(int a0, boolean a1) throws SQLException { call().setBoolean(a0, a1); }
    @Override public void setByte(int a0, byte a1) throws SQLException { call().setByte(a0, a1); }
    @Override public void setShort(int a0, short a1) throws SQLException { call().setShort(a0, a1); }
    @Override public void setInt(int a0, int a1) throws SQLException { call().setInt(a0, a1); }
    @Override public void setLong(int a0, long a1) throws SQLException { call().setLong(a0, a1); }
    @Override public void setFloat(int a0, float a1) throws SQLException { call().setFloat(a0, a1); }
    @Override public void setDouble(int a0, double a1) throws SQLException { call().setDouble(a0, a1); }
    @Override public void setBigDecimal(int a0, BigDecimal a1) throws SQLException { call().setBigDecimal(a0, a1); }
    @Override public void setString(int a0, String a1) throws SQLException { call().setString(a0, a1); }
    @Override public void setBytes(int a0, byte[] a1) throws SQLException { call().setBytes(a0, a1); }
    @Override public void setDate(int a0, Date a1) throws SQLException { call().setDate(a0, a1); }
    @Override public void setTime(int a0, Time a1) throws SQLException { call().setTime(a0, a1); }
    @Override public void setTimestamp(int a0, Timestamp a1) throws SQLException { call().setTimestamp(a0, a1); }
    @Override public void setAsciiStream(int a0, InputStream a1, int a2) throws SQLException { call().setAsciiStream(a0, a1, a2); }
    @Override public void setUnicodeStream(int a0, InputStream a1, int a2) throws SQLException { call().setUnicodeStream(a0, a1, a2); }
    @Override public void setBinaryStream(int a0, InputStream a1, int a2) throws SQLException { call().setBinaryStream(a0, a1, a2); }
    @Override public void clearParameters() throws SQLException { call().clearParameters(); }
    @Override public void setObject(int a0, Object a1, int a2) throws SQLException { call().setObject(a0, a1, a2); }
    @Override public void setObject(int a0, Object a1) throws SQLException { call().setObject(a0, a1); }
    @Override public boolean execute() throws SQLException { return call().execute(); }
    @Override public void addBatch() throws SQLException { call().addBatch(); }
    @Override public void setCharacterStream(int a0, Reader a1, int a2) throws SQLException { call().setCharacterStream(a0, a1, a2); }
    @Override public void setRef(int a0, Ref a1) throws SQLException { call().setRef(a0, a1); }
    @Override public void setBlob(int a0, Blob a1) throws SQLException { call().setBlob(a0, a1); }
    @Override public void setClob(int a0, Clob a1) throws SQLException { call().setClob(a0, a1); }
    @Override public void setArray(int a0, Array a1) throws SQLException { call().setArray(a0, a1); }
    @Override public ResultSetMetaData getMetaData() throws SQLException { return call().getMetaData(); }
    @Override public void setDate(int a0, Date a1, Calendar a2) throws SQLException { call().setDate(a0, a1, a2); }
    @Override public void setTime(int a0, Time a1, Calendar a2) throws SQLException { call().setTime(a0, a1, a2); }
    @Override public void setTimestamp(int a0, Timestamp a1, Calendar a2) throws SQLException { call().setTimestamp(a0, a1, a2); }
    @Override public void setNull(int a0, int a1, String a2) throws SQLException { call().setNull(a0, a1, a2); }
    @Override public void setURL(int a0, URL a1) throws SQLException { call().setURL(a0, a1); }
    @Override public ParameterMetaData getParameterMetaData() throws SQLException { return call().getParameterMetaData(); }
    @Override public void setRowId(int a0, RowId a1) throws SQLException { call().setRowId(a0, a1); }
    @Override public void setNString(int a0, String a1) throws SQLException { call().setNString(a0, a1); }
    @Override public void setNCharacterStream(int a0, Reader a1, long a2) throws SQLException { call().setNCharacterStream(a0, a1, a2); }
    @Override public void setNClob(int a0, NClob a1) throws SQLException { call().setNClob(a0, a1); }
    @Override public void setClob(int a0, Reader a1, long a2) throws SQLException { call().setClob(a0, a1, a2); }
    @Override public void setBlob(int a0, InputStream a1, long a2) throws SQLException { call().setBlob(a0, a1, a2); }
    @Override public void setNClob(int a0, Reader a1, long a2) throws SQLException { call().setNClob(a0, a1, a2); }
    @Override public void setSQLXML(int a0, SQLXML a1) throws SQLException { call().setSQLXML(a0, a1); }
    @Override public void setObject(int a0, Object a1, int a2, int a3) throws SQLException { call().setObject(a0, a1, a2, a3); }
    @Override public void setAsciiStream(int a0, InputStream a1, long a2) throws SQLException { call().setAsciiStream(a0, a1, a2); }
    @Override public void setBinaryStream(int a0, InputStream a1, long a2) throws SQLException { call().setBinaryStream(a0, a1, a2); }
    @Override public void setCharacterStream(int a0, Reader a1, long a2) throws SQLException { call().setCharacterStream(a0, a1, a2); }
    @Override public void setAsciiStream(int a0, InputStream a1) throws SQLException { call().setAsciiStream(a0, a1); }
    @Override public void setBinaryStream(int a0, InputStream a1) throws SQLException { call().setBinaryStream(a0, a1); }
    @Override public void setCharacterStream(int a0, Reader a1) throws SQLException { call().setCharacterStream(a0, a1); }
    @Override public void setNCharacterStream(int a0, Reader a1) throws SQLException { call().setNCharacterStream(a0, a1); }
    @Override public void setClob(int a0, Reader a1) throws SQLException { call().setClob(a0, a1); }
    @Override public void setBlob(int a0, InputStream a1) throws SQLException { call().setBlob(a0, a1); }
    @Override public void setNClob(int a0, Reader a1) throws SQLException { call().setNClob(a0, a1); }
    @Override public ResultSet executeQuery(String a0) throws SQLException { return call().executeQuery(a0); }
    @Override public int executeUpdate(String a0) throws SQLException { return call().executeUpdate(a0); }
    @Override public int getMaxFieldSize() throws SQLException { return call().getMaxFieldSize(); }
    @Override public void setMaxFieldSize(int a0) throws SQLException { call().setMaxFieldSize(a0); }
    @Override public int getMaxRows() throws SQLException { return call().getMaxRows(); }
    @Override public void setMaxRows(int a0) throws SQLException { call().setMaxRows(a0); }
    @Override public void setEscapeProcessing(boolean a0) throws SQLException { call().setEscapeProcessing(a0); }
    @Override public int getQueryTimeout() throws SQLException { return call().getQueryTimeout(); }
    @Override public void setQueryTimeout(int a0) throws SQLException { call().setQueryTimeout(a0); }
    @Override public void cancel() throws SQLException { call().cancel(); }
    @Override public SQLWarning getWarnings() throws SQLException { return call().getWarnings(); }
    @Override public void clearWarnings() throws SQLException { call().clearWarnings(); }
    @Override public void setCursorName(String a0) throws SQLException { call().setCursorName(a0); }
    @Override public boolean execute(String a0) throws SQLException { return call().execute(a0); }
    @Override public ResultSet getResultSet() throws SQLException { return call().getResultSet(); }
    @Override public int getUpdateCount() throws SQLException { return call().getUpdateCount(); }
    @Override public boolean getMoreResults() throws SQLException { return call().getMoreResults(); }
    @Override public void setFetchDirection(int a0) throws SQLException { call().setFetchDirection(a0); }
    @Override public int getFetchDirection() throws SQLException { return call().getFetchDirection(); }
    @Override public void setFetchSize(int a0) throws SQLException { call().setFetchSize(a0); }
    @Override public int getFetchSize() throws SQLException { return call().getFetchSize(); }
    @Override public int getResultSetConcurrency() throws SQLException { return call().getResultSetConcurrency(); }
    @Override public int getResultSetType() throws SQLException { return call().getResultSetType(); }
    @Override public void addBatch(String a0) throws SQLException { call().addBatch(a0); }
    @Override public void clearBatch() throws SQLException { call().clearBatch(); }
    @Override public int[] executeBatch() throws SQLException { return call().executeBatch(); }
    @Override public Connection getConnection() throws SQLException { return call().getConnection(); }
    @Override public boolean getMoreResults(int a0) throws SQLException { return call().getMoreResults(a0); }
    @Override public ResultSet getGeneratedKeys() throws SQLException { return call().getGeneratedKeys(); }
    @Override public int executeUpdate(String a0, int a1) throws SQLException { return call().executeUpdate(a0, a1); }
    @Override public int executeUpdate(String a0, int[] a1) throws SQLException { return call().executeUpdate(a0, a1); }
    @Override public int executeUpdate(String a0, String[] a1) throws SQLException { return call().executeUpdate(a0, a1); }
    @Override public boolean execute(String a0, int a1) throws SQLException { return call().execute(a0, a1); }
    @Override public boolean execute(String a0, int[] a1) throws SQLException { return call().execute(a0, a1); }
    @Override public boolean execute(String a0, String[] a1) throws SQLException { return call().execute(a0, a1); }
    @Override public int getResultSetHoldability() throws SQLException { return call().getResultSetHoldability(); }
    @Override public void setPoolable(boolean a0) throws SQLException { call().setPoolable(a0); }
    @Override public boolean isPoolable() throws SQLException { return call().isPoolable(); }
    @Override public void closeOnCompletion() throws SQLException { call().closeOnCompletion(); }
    @Override public boolean isCloseOnCompletion() throws SQLException { return call().isCloseOnCompletion(); }
    @Override public <T> T unwrap(Class<T> a0) throws SQLException { return call().unwrap(a0); }
    @Override public boolean isWrapperFor(Class<?> a0) throws SQLException { return call().isWrapperFor(a0); }
}
