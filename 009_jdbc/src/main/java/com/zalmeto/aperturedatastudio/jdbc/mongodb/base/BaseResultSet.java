package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
 * A read-only JDBC result set over the rows the driver side returns (ResultSetReturn); the columns
 * are described by the statement's RowDescription. Scrolling works where the rows are counted and
 * the statement asked for a scrollable type.
 */
public class BaseResultSet implements ResultSet {

    protected BaseStatement statement;
    protected RowDescription description;
    protected ResultSetReturn rows;
    private BaseWarnings warnings;
    private boolean wasNull;
    private boolean closed;
    private int fetchSize;
    private int fetchDirection = FETCH_FORWARD;

    public BaseResultSet() {
    }

    public BaseResultSet(BaseStatement statement, RowDescription description, ResultSetReturn rows) throws SQLException {
        init(statement, description, rows);
    }

    public void init(BaseStatement statement, RowDescription description, ResultSetReturn rows) throws SQLException {
        this.statement = statement;
        this.description = description;
        this.rows = rows;
        this.warnings = new BaseWarnings(statement.connection.getExceptions());
        // Statement.setMaxRows: the rows past the limit are dropped
        if (statement.getMaxRows() > 0 && rows.rowCount > statement.getMaxRows()) rows.rowCount = statement.getMaxRows();
    }

    private BaseExceptions exceptions() {
        return statement.connection.getExceptions();
    }

    private SQLException readOnly() {
        return new SQLFeatureNotSupportedException("The result set is read only (CONCUR_READ_ONLY)");
    }

    private void checkOpen() throws SQLException {
        if (closed) throw exceptions().createException(6017);
    }

    private void checkScrollable() throws SQLException {
        checkOpen();
        if (getType() == TYPE_FORWARD_ONLY || rows.getRowCount() < 0) throw exceptions().createException(6021);
    }

    /** The value of a column of the current row; wasNull tells whether it was SQL NULL. */
    private DataValue value(int column) throws SQLException {
        checkOpen();
        if (column < 1 || column > description.getColumnCount()) throw exceptions().createException(6019);
        int row = rows.getRow();
        if (row < 1 || (rows.getRowCount() >= 0 && row > rows.getRowCount())) throw exceptions().createException(6020);
        DataValue v = rows.getColumnValue(column, description.getColumn(column).sqlType);
        wasNull = v == null || v.isNull;
        return wasNull ? null : v;
    }

    private int maxLength() {
        int max = statement.getMaxFieldSize();
        return max == 0 ? -1 : max;
    }

    @Override
    public boolean next() throws SQLException {
        checkOpen();
        if (rows.getRowCount() < 0 && statement.getMaxRows() > 0 && rows.rowIndex >= statement.getMaxRows()) return false;
        return rows.next();
    }
    @Override public boolean wasNull() { return wasNull; }

    @Override
    public void close() throws SQLException {
        if (closed) return;
        closed = true;
        rows.close();
        statement.resultSetClosed(this);
    }

    @Override public boolean isClosed() { return closed; }

    @Override public String getString(int i) throws SQLException { DataValue v = value(i); return v == null ? null : v.getString(maxLength(), exceptions()); }
    @Override public String getNString(int i) throws SQLException { return getString(i); }
    @Override public boolean getBoolean(int i) throws SQLException { DataValue v = value(i); return v != null && v.getBoolean(exceptions()); }
    @Override public byte getByte(int i) throws SQLException { DataValue v = value(i); return v == null ? 0 : v.getByte(exceptions()); }
    @Override public short getShort(int i) throws SQLException { DataValue v = value(i); return v == null ? 0 : v.getShort(exceptions()); }
    @Override public int getInt(int i) throws SQLException { DataValue v = value(i); return v == null ? 0 : v.getInt(exceptions()); }
    @Override public long getLong(int i) throws SQLException { DataValue v = value(i); return v == null ? 0 : v.getLong(exceptions()); }
    @Override public float getFloat(int i) throws SQLException { DataValue v = value(i); return v == null ? 0 : v.getFloat(exceptions()); }
    @Override public double getDouble(int i) throws SQLException { DataValue v = value(i); return v == null ? 0 : v.getDouble(exceptions()); }
    @Override public BigDecimal getBigDecimal(int i) throws SQLException { DataValue v = value(i); return v == null ? null : v.getBigDecimal(exceptions()); }
    @SuppressWarnings("deprecation")
    @Override public BigDecimal getBigDecimal(int i, int scale) throws SQLException { BigDecimal d = getBigDecimal(i); return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP); }
    @Override public byte[] getBytes(int i) throws SQLException { DataValue v = value(i); return v == null ? null : v.getBytes(maxLength(), exceptions()); }
    @Override public Date getDate(int i) throws SQLException { return getDate(i, (Calendar) null); }
    @Override public Date getDate(int i, Calendar c) throws SQLException { DataValue v = value(i); return v == null ? null : v.getDate(c, exceptions()); }
    @Override public Time getTime(int i) throws SQLException { DataValue v = value(i); return v == null ? null : v.getTime(i, exceptions()); }
    @Override public Time getTime(int i, Calendar c) throws SQLException { DataValue v = value(i); return v == null ? null : v.getTime(i, c, exceptions()); }
    @Override public Timestamp getTimestamp(int i) throws SQLException { DataValue v = value(i); return v == null ? null : v.getTimestamp(exceptions()); }
    @Override public Timestamp getTimestamp(int i, Calendar c) throws SQLException { DataValue v = value(i); return v == null ? null : v.getTimestamp(c, exceptions()); }
    @Override public Object getObject(int i) throws SQLException { DataValue v = value(i); return v == null ? null : v.getObject(); }
    @Override public Object getObject(int i, Map<String, Class<?>> map) throws SQLException { return getObject(i); }
    @Override public <T> T getObject(int i, Class<T> type) throws SQLException { return type.cast(ValueFactory.convert(getObject(i), ValueFactory.jdbcTypeOfClass(type), exceptions())); }
    @Override public InputStream getAsciiStream(int i) throws SQLException { String s = getString(i); return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII)); }
    @SuppressWarnings("deprecation")
    @Override public InputStream getUnicodeStream(int i) throws SQLException { String s = getString(i); return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_16BE)); }
    @Override public InputStream getBinaryStream(int i) throws SQLException { byte[] b = getBytes(i); return b == null ? null : new ByteArrayInputStream(b); }
    @Override public Reader getCharacterStream(int i) throws SQLException { String s = getString(i); return s == null ? null : new StringReader(s); }
    @Override public Reader getNCharacterStream(int i) throws SQLException { return getCharacterStream(i); }
    @Override public Clob getClob(int i) throws SQLException {
        String s = getString(i);
        return s == null ? null : new ClobImpl(new BufferedClob(exceptions(), new StringReader(s)), statement.connection, exceptions());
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

    @Override
    public int findColumn(String label) throws SQLException {
        checkOpen();
        int column = description.findColumn(label);
        if (column == 0) throw exceptions().createException(6019, new String[] {label});
        return column;
    }

    @Override public SQLWarning getWarnings() throws SQLException { checkOpen(); return warnings.get(); }
    @Override public void clearWarnings() throws SQLException { checkOpen(); warnings.clear(); }
    @Override public String getCursorName() throws SQLException { throw new SQLFeatureNotSupportedException("getCursorName"); }
    @Override public ResultSetMetaData getMetaData() throws SQLException { checkOpen(); return DriverNames.factory.createResultSetMetaData(description, exceptions()); }
    @Override public Statement getStatement() throws SQLException { checkOpen(); return statement; }
    @Override public int getType() { return statement.getResultSetType() == TYPE_FORWARD_ONLY || rows.getType() == 1 ? TYPE_FORWARD_ONLY : TYPE_SCROLL_INSENSITIVE; }
    @Override public int getConcurrency() { return CONCUR_READ_ONLY; }
    @Override public int getHoldability() { return CLOSE_CURSORS_AT_COMMIT; }
    @Override public void setFetchDirection(int direction) throws SQLException { checkOpen(); fetchDirection = direction; }
    @Override public int getFetchDirection() { return fetchDirection; }
    @Override public void setFetchSize(int rows) throws SQLException { if (rows < 0) throw exceptions().createException(6010); fetchSize = rows; }
    @Override public int getFetchSize() { return fetchSize; }
    @Override public int getRow() throws SQLException { checkOpen(); return rows.getRow(); }
    @Override public boolean isBeforeFirst() throws SQLException { checkOpen(); return rows.rowIndex == 0 && rows.getRowCount() != 0; }
    @Override public boolean isAfterLast() throws SQLException { checkOpen(); return rows.getRowCount() > 0 && rows.rowIndex > rows.getRowCount(); }
    @Override public boolean isFirst() throws SQLException { checkOpen(); return rows.rowIndex == 1 && rows.getRowCount() != 0; }
    @Override public boolean isLast() throws SQLException { checkScrollable(); return rows.rowIndex >= 1 && rows.rowIndex == rows.getRowCount(); }
    @Override public void beforeFirst() throws SQLException { checkScrollable(); rows.absolute(0); }
    @Override public void afterLast() throws SQLException { checkScrollable(); rows.absolute(rows.getRowCount() + 1); }
    @Override public boolean first() throws SQLException { checkScrollable(); return rows.absolute(1); }
    @Override public boolean last() throws SQLException { checkScrollable(); return rows.absolute(rows.getRowCount()); }
    @Override public boolean absolute(int row) throws SQLException { checkScrollable(); return rows.absolute(row >= 0 ? row : rows.getRowCount() + 1 + row); }
    @Override public boolean relative(int n) throws SQLException { checkScrollable(); return rows.absolute(rows.rowIndex + n); }
    @Override public boolean previous() throws SQLException { checkScrollable(); return rows.absolute(rows.rowIndex - 1); }
    @Override public boolean rowUpdated() { return false; }
    @Override public boolean rowInserted() { return false; }
    @Override public boolean rowDeleted() { return false; }
    @Override public void moveToCurrentRow() throws SQLException { checkOpen(); }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        throw new SQLException("Not a wrapper of " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    @Override public String getString(String a0) throws SQLException { return getString(findColumn(a0)); }
    @Override public boolean getBoolean(String a0) throws SQLException { return getBoolean(findColumn(a0)); }
    @Override public byte getByte(String a0) throws SQLException { return getByte(findColumn(a0)); }
    @Override public short getShort(String a0) throws SQLException { return getShort(findColumn(a0)); }
    @Override public int getInt(String a0) throws SQLException { return getInt(findColumn(a0)); }
    @Override public long getLong(String a0) throws SQLException { return getLong(findColumn(a0)); }
    @Override public float getFloat(String a0) throws SQLException { return getFloat(findColumn(a0)); }
    @Override public double getDouble(String a0) throws SQLException { return getDouble(findColumn(a0)); }
    @Override public BigDecimal getBigDecimal(String a0, int a1) throws SQLException { return getBigDecimal(findColumn(a0), a1); }
    @Override public byte[] getBytes(String a0) throws SQLException { return getBytes(findColumn(a0)); }
    @Override public Date getDate(String a0) throws SQLException { return getDate(findColumn(a0)); }
    @Override public Time getTime(String a0) throws SQLException { return getTime(findColumn(a0)); }
    @Override public Timestamp getTimestamp(String a0) throws SQLException { return getTimestamp(findColumn(a0)); }
    @Override public InputStream getAsciiStream(String a0) throws SQLException { return getAsciiStream(findColumn(a0)); }
    @Override public InputStream getUnicodeStream(String a0) throws SQLException { return getUnicodeStream(findColumn(a0)); }
    @Override public InputStream getBinaryStream(String a0) throws SQLException { return getBinaryStream(findColumn(a0)); }
    @Override public Object getObject(String a0) throws SQLException { return getObject(findColumn(a0)); }
    @Override public Reader getCharacterStream(String a0) throws SQLException { return getCharacterStream(findColumn(a0)); }
    @Override public BigDecimal getBigDecimal(String a0) throws SQLException { return getBigDecimal(findColumn(a0)); }
    @Override public void updateNull(int a0) throws SQLException { throw readOnly(); }
    @Override public void updateBoolean(int a0, boolean a1) throws SQLException { throw readOnly(); }
    @Override public void updateByte(int a0, byte a1) throws SQLException { throw readOnly(); }
    @Override public void updateShort(int a0, short a1) throws SQLException { throw readOnly(); }
    @Override public void updateInt(int a0, int a1) throws SQLException { throw readOnly(); }
    @Override public void updateLong(int a0, long a1) throws SQLException { throw readOnly(); }
    @Override public void updateFloat(int a0, float a1) throws SQLException { throw readOnly(); }
    @Override public void updateDouble(int a0, double a1) throws SQLException { throw readOnly(); }
    @Override public void updateBigDecimal(int a0, BigDecimal a1) throws SQLException { throw readOnly(); }
    @Override public void updateString(int a0, String a1) throws SQLException { throw readOnly(); }
    @Override public void updateBytes(int a0, byte[] a1) throws SQLException { throw readOnly(); }
    @Override public void updateDate(int a0, Date a1) throws SQLException { throw readOnly(); }
    @Override public void updateTime(int a0, Time a1) throws SQLException { throw readOnly(); }
    @Override public void updateTimestamp(int a0, Timestamp a1) throws SQLException { throw readOnly(); }
    @Override public void updateAsciiStream(int a0, InputStream a1, int a2) throws SQLException { throw readOnly(); }
    @Override public void updateBinaryStream(int a0, InputStream a1, int a2) throws SQLException { throw readOnly(); }
    @Override public void updateCharacterStream(int a0, Reader a1, int a2) throws SQLException { throw readOnly(); }
    @Override public void updateObject(int a0, Object a1, int a2) throws SQLException { throw readOnly(); }
    @Override public void updateObject(int a0, Object a1) throws SQLException { throw readOnly(); }
    @Override public void updateNull(String a0) throws SQLException { throw readOnly(); }
    @Override public void updateBoolean(String a0, boolean a1) throws SQLException { throw readOnly(); }
    @Override public void updateByte(String a0, byte a1) throws SQLException { throw readOnly(); }
    @Override public void updateShort(String a0, short a1) throws SQLException { throw readOnly(); }
    @Override public void updateInt(String a0, int a1) throws SQLException { throw readOnly(); }
    @Override public void updateLong(String a0, long a1) throws SQLException { throw readOnly(); }
    @Override public void updateFloat(String a0, float a1) throws SQLException { throw readOnly(); }
    @Override public void updateDouble(String a0, double a1) throws SQLException { throw readOnly(); }
    @Override public void updateBigDecimal(String a0, BigDecimal a1) throws SQLException { throw readOnly(); }
    @Override public void updateString(String a0, String a1) throws SQLException { throw readOnly(); }
    @Override public void updateBytes(String a0, byte[] a1) throws SQLException { throw readOnly(); }
    @Override public void updateDate(String a0, Date a1) throws SQLException { throw readOnly(); }
    @Override public void updateTime(String a0, Time a1) throws SQLException { throw readOnly(); }
    @Override public void updateTimestamp(String a0, Timestamp a1) throws SQLException { throw readOnly(); }
    @Override public void updateAsciiStream(String a0, InputStream a1, int a2) throws SQLException { throw readOnly(); }
    @Override public void updateBinaryStream(String a0, InputStream a1, int a2) throws SQLException { throw readOnly(); }
    @Override public void updateCharacterStream(String a0, Reader a1, int a2) throws SQLException { throw readOnly(); }
    @Override public void updateObject(String a0, Object a1, int a2) throws SQLException { throw readOnly(); }
    @Override public void updateObject(String a0, Object a1) throws SQLException { throw readOnly(); }
    @Override public void insertRow() throws SQLException { throw readOnly(); }
    @Override public void updateRow() throws SQLException { throw readOnly(); }
    @Override public void deleteRow() throws SQLException { throw readOnly(); }
    @Override public void refreshRow() throws SQLException { throw readOnly(); }
    @Override public void cancelRowUpdates() throws SQLException { throw readOnly(); }
    @Override public void moveToInsertRow() throws SQLException { throw readOnly(); }
    @Override public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException { return getObject(findColumn(a0), a1); }
    @Override public Ref getRef(String a0) throws SQLException { return getRef(findColumn(a0)); }
    @Override public Blob getBlob(String a0) throws SQLException { return getBlob(findColumn(a0)); }
    @Override public Clob getClob(String a0) throws SQLException { return getClob(findColumn(a0)); }
    @Override public Array getArray(String a0) throws SQLException { return getArray(findColumn(a0)); }
    @Override public Date getDate(String a0, Calendar a1) throws SQLException { return getDate(findColumn(a0), a1); }
    @Override public Time getTime(String a0, Calendar a1) throws SQLException { return getTime(findColumn(a0), a1); }
    @Override public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException { return getTimestamp(findColumn(a0), a1); }
    @Override public URL getURL(String a0) throws SQLException { return getURL(findColumn(a0)); }
    @Override public void updateRef(int a0, Ref a1) throws SQLException { throw readOnly(); }
    @Override public void updateRef(String a0, Ref a1) throws SQLException { throw readOnly(); }
    @Override public void updateBlob(int a0, Blob a1) throws SQLException { throw readOnly(); }
    @Override public void updateBlob(String a0, Blob a1) throws SQLException { throw readOnly(); }
    @Override public void updateClob(int a0, Clob a1) throws SQLException { throw readOnly(); }
    @Override public void updateClob(String a0, Clob a1) throws SQLException { throw readOnly(); }
    @Override public void updateArray(int a0, Array a1) throws SQLException { throw readOnly(); }
    @Override public void updateArray(String a0, Array a1) throws SQLException { throw readOnly(); }
    @Override public RowId getRowId(String a0) throws SQLException { return getRowId(findColumn(a0)); }
    @Override public void updateRowId(int a0, RowId a1) throws SQLException { throw readOnly(); }
    @Override public void updateRowId(String a0, RowId a1) throws SQLException { throw readOnly(); }
    @Override public void updateNString(int a0, String a1) throws SQLException { throw readOnly(); }
    @Override public void updateNString(String a0, String a1) throws SQLException { throw readOnly(); }
    @Override public void updateNClob(int a0, NClob a1) throws SQLException { throw readOnly(); }
    @Override public void updateNClob(String a0, NClob a1) throws SQLException { throw readOnly(); }
    @Override public NClob getNClob(String a0) throws SQLException { return getNClob(findColumn(a0)); }
    @Override public SQLXML getSQLXML(String a0) throws SQLException { return getSQLXML(findColumn(a0)); }
    @Override public void updateSQLXML(int a0, SQLXML a1) throws SQLException { throw readOnly(); }
    @Override public void updateSQLXML(String a0, SQLXML a1) throws SQLException { throw readOnly(); }
    @Override public String getNString(String a0) throws SQLException { return getNString(findColumn(a0)); }
    @Override public Reader getNCharacterStream(String a0) throws SQLException { return getNCharacterStream(findColumn(a0)); }
    @Override public void updateNCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw readOnly(); }
    @Override public void updateNCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw readOnly(); }
    @Override public void updateAsciiStream(int a0, InputStream a1, long a2) throws SQLException { throw readOnly(); }
    @Override public void updateBinaryStream(int a0, InputStream a1, long a2) throws SQLException { throw readOnly(); }
    @Override public void updateCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw readOnly(); }
    @Override public void updateAsciiStream(String a0, InputStream a1, long a2) throws SQLException { throw readOnly(); }
    @Override public void updateBinaryStream(String a0, InputStream a1, long a2) throws SQLException { throw readOnly(); }
    @Override public void updateCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw readOnly(); }
    @Override public void updateBlob(int a0, InputStream a1, long a2) throws SQLException { throw readOnly(); }
    @Override public void updateBlob(String a0, InputStream a1, long a2) throws SQLException { throw readOnly(); }
    @Override public void updateClob(int a0, Reader a1, long a2) throws SQLException { throw readOnly(); }
    @Override public void updateClob(String a0, Reader a1, long a2) throws SQLException { throw readOnly(); }
    @Override public void updateNClob(int a0, Reader a1, long a2) throws SQLException { throw readOnly(); }
    @Override public void updateNClob(String a0, Reader a1, long a2) throws SQLException { throw readOnly(); }
    @Override public void updateNCharacterStream(int a0, Reader a1) throws SQLException { throw readOnly(); }
    @Override public void updateNCharacterStream(String a0, Reader a1) throws SQLException { throw readOnly(); }
    @Override public void updateAsciiStream(int a0, InputStream a1) throws SQLException { throw readOnly(); }
    @Override public void updateBinaryStream(int a0, InputStream a1) throws SQLException { throw readOnly(); }
    @Override public void updateCharacterStream(int a0, Reader a1) throws SQLException { throw readOnly(); }
    @Override public void updateAsciiStream(String a0, InputStream a1) throws SQLException { throw readOnly(); }
    @Override public void updateBinaryStream(String a0, InputStream a1) throws SQLException { throw readOnly(); }
    @Override public void updateCharacterStream(String a0, Reader a1) throws SQLException { throw readOnly(); }
    @Override public void updateBlob(int a0, InputStream a1) throws SQLException { throw readOnly(); }
    @Override public void updateBlob(String a0, InputStream a1) throws SQLException { throw readOnly(); }
    @Override public void updateClob(int a0, Reader a1) throws SQLException { throw readOnly(); }
    @Override public void updateClob(String a0, Reader a1) throws SQLException { throw readOnly(); }
    @Override public void updateNClob(int a0, Reader a1) throws SQLException { throw readOnly(); }
    @Override public void updateNClob(String a0, Reader a1) throws SQLException { throw readOnly(); }
    @Override public <T> T getObject(String a0, Class<T> a1) throws SQLException { return getObject(findColumn(a0), a1); }
}
