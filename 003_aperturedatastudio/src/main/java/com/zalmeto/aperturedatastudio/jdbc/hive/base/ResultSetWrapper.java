package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.sql.SQLException;
import java.sql.Types;

/** The java.sql.ResultSet over the rows of a ResultBase: forward only, read only. */
public class ResultSetWrapper implements java.sql.ResultSet {
    protected final StatementWrapper owner;
    protected final ResultBase rows;
    private final int maxRows;
    private int row;
    private boolean wasNull, closed;

    public ResultSetWrapper(StatementWrapper owner, ResultBase rows, int maxRows) {
        this.owner = owner;
        this.rows = rows;
        this.maxRows = maxRows;
    }

    private BaseExceptions ex() {
        return owner.connection.exceptions;
    }

    private CommandHandler value(int column) throws SQLException {
        if (closed) throw ex().createException(6009, "HY010");
        ColumnCollection cols = rows.getColumns();
        int sqlType = cols != null && column >= 1 && column <= cols.size() ? cols.get(column).sqlType : Types.VARCHAR;
        CommandHandler v = rows.getValue(column, sqlType);
        wasNull = v == null || v.isNull();
        return v;
    }

    private String s(CommandHandler v) throws SQLException {
        return wasNull ? null : v.getString(-1, ex());
    }

    private Object object(int column, CommandHandler v) throws SQLException {
        ColumnCollection cols = rows.getColumns();
        int t = cols != null && column <= cols.size() ? cols.get(column).sqlType : Types.VARCHAR;
        switch (t) {
            case Types.DATE: return v.getDate(column, ex());
            case Types.TIME: return v.getTime(column, ex());
            case Types.TIMESTAMP: return v.getTimestamp(column, ex());
            case Types.DECIMAL: case Types.NUMERIC: return v.getBigDecimal(ex());
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return v.getBytes(-1, null, ex());
            default: return v.getObject(ex());
        }
    }

    @Override
    public boolean next() throws java.sql.SQLException {
        if (closed) throw owner.connection.exceptions.createException(6009, "HY010");
        if (maxRows > 0 && row >= maxRows) return false;
        if (!rows.next(0)) return false;
        row++;
        return true;
    }

    @Override
    public void close() throws java.sql.SQLException {
        if (closed) return;
        closed = true;
        rows.close();
    }

    @Override
    public boolean wasNull() throws java.sql.SQLException {
        return wasNull;
    }

    @Override
    public java.lang.String getString(int columnIndex) throws java.sql.SQLException {
        return s(value(columnIndex));
    }

    @Override
    public boolean getBoolean(int columnIndex) throws java.sql.SQLException {
        CommandHandler v = value(columnIndex);
        return wasNull ? 0 != 0 : v.getBoolean(ex());
    }

    @Override
    public byte getByte(int columnIndex) throws java.sql.SQLException {
        CommandHandler v = value(columnIndex);
        return wasNull ? 0 : v.getByte(ex());
    }

    @Override
    public short getShort(int columnIndex) throws java.sql.SQLException {
        CommandHandler v = value(columnIndex);
        return wasNull ? 0 : v.getShort(ex());
    }

    @Override
    public int getInt(int columnIndex) throws java.sql.SQLException {
        CommandHandler v = value(columnIndex);
        return wasNull ? 0 : v.getInt(ex());
    }

    @Override
    public long getLong(int columnIndex) throws java.sql.SQLException {
        CommandHandler v = value(columnIndex);
        return wasNull ? 0 : v.getLong(ex());
    }

    @Override
    public float getFloat(int columnIndex) throws java.sql.SQLException {
        CommandHandler v = value(columnIndex);
        return wasNull ? 0 : v.getFloat(ex());
    }

    @Override
    public double getDouble(int columnIndex) throws java.sql.SQLException {
        CommandHandler v = value(columnIndex);
        return wasNull ? 0 : v.getDouble(ex());
    }

    @Override
    public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws java.sql.SQLException {
        java.math.BigDecimal d = getBigDecimal(columnIndex);
        return d == null ? null : d.setScale(scale, java.math.RoundingMode.HALF_UP);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws java.sql.SQLException {
        CommandHandler v = value(columnIndex);
        return wasNull ? null : v.getBytes(-1, null, ex());
    }

    @Override
    public java.sql.Date getDate(int columnIndex) throws java.sql.SQLException {
        CommandHandler v = value(columnIndex);
        return wasNull ? null : v.getDate(columnIndex, ex());
    }

    @Override
    public java.sql.Time getTime(int columnIndex) throws java.sql.SQLException {
        CommandHandler v = value(columnIndex);
        return wasNull ? null : v.getTime(columnIndex, ex());
    }

    @Override
    public java.sql.Timestamp getTimestamp(int columnIndex) throws java.sql.SQLException {
        CommandHandler v = value(columnIndex);
        return wasNull ? null : v.getTimestamp(columnIndex, ex());
    }

    @Override
    public java.io.InputStream getAsciiStream(int columnIndex) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.io.InputStream getUnicodeStream(int columnIndex) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.io.InputStream getBinaryStream(int columnIndex) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.lang.String getString(java.lang.String columnLabel) throws java.sql.SQLException {
        return getString(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(java.lang.String columnLabel) throws java.sql.SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(java.lang.String columnLabel) throws java.sql.SQLException {
        return getByte(findColumn(columnLabel));
    }

    @Override
    public short getShort(java.lang.String columnLabel) throws java.sql.SQLException {
        return getShort(findColumn(columnLabel));
    }

    @Override
    public int getInt(java.lang.String columnLabel) throws java.sql.SQLException {
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(java.lang.String columnLabel) throws java.sql.SQLException {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public float getFloat(java.lang.String columnLabel) throws java.sql.SQLException {
        return getFloat(findColumn(columnLabel));
    }

    @Override
    public double getDouble(java.lang.String columnLabel) throws java.sql.SQLException {
        return getDouble(findColumn(columnLabel));
    }

    @Override
    public java.math.BigDecimal getBigDecimal(java.lang.String columnLabel, int scale) throws java.sql.SQLException {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    @Override
    public byte[] getBytes(java.lang.String columnLabel) throws java.sql.SQLException {
        return getBytes(findColumn(columnLabel));
    }

    @Override
    public java.sql.Date getDate(java.lang.String columnLabel) throws java.sql.SQLException {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public java.sql.Time getTime(java.lang.String columnLabel) throws java.sql.SQLException {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public java.sql.Timestamp getTimestamp(java.lang.String columnLabel) throws java.sql.SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public java.io.InputStream getAsciiStream(java.lang.String columnLabel) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.io.InputStream getUnicodeStream(java.lang.String columnLabel) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.io.InputStream getBinaryStream(java.lang.String columnLabel) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return null;
    }

    @Override
    public void clearWarnings() throws java.sql.SQLException {

    }

    @Override
    public java.lang.String getCursorName() throws java.sql.SQLException {
        return null;
    }

    @Override
    public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException {
        return new ColumnsMetaData(rows.getColumns());
    }

    @Override
    public java.lang.Object getObject(int columnIndex) throws java.sql.SQLException {
        CommandHandler v = value(columnIndex);
        return wasNull ? null : object(columnIndex, v);
    }

    @Override
    public java.lang.Object getObject(java.lang.String columnLabel) throws java.sql.SQLException {
        return getObject(findColumn(columnLabel));
    }

    @Override
    public int findColumn(java.lang.String columnLabel) throws java.sql.SQLException {
        int i = rows.getColumns() == null ? 0 : rows.getColumns().findColumn(columnLabel);
        if (i == 0) throw owner.connection.exceptions.createException(6010, new String[] {columnLabel}, "42S22");
        return i;
    }

    @Override
    public java.io.Reader getCharacterStream(int columnIndex) throws java.sql.SQLException {
        String s = getString(columnIndex);
        return s == null ? null : new java.io.StringReader(s);
    }

    @Override
    public java.io.Reader getCharacterStream(java.lang.String columnLabel) throws java.sql.SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    @Override
    public java.math.BigDecimal getBigDecimal(int columnIndex) throws java.sql.SQLException {
        CommandHandler v = value(columnIndex);
        return wasNull ? null : v.getBigDecimal(ex());
    }

    @Override
    public java.math.BigDecimal getBigDecimal(java.lang.String columnLabel) throws java.sql.SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    @Override
    public boolean isBeforeFirst() throws java.sql.SQLException {
        return row == 0;
    }

    @Override
    public boolean isAfterLast() throws java.sql.SQLException {
        return rows.exhausted;
    }

    @Override
    public boolean isFirst() throws java.sql.SQLException {
        return row == 1;
    }

    @Override
    public boolean isLast() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void beforeFirst() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void afterLast() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public boolean first() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public boolean last() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public int getRow() throws java.sql.SQLException {
        return row;
    }

    @Override
    public boolean absolute(int row) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public boolean relative(int rows) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public boolean previous() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setFetchDirection(int direction) throws java.sql.SQLException {
        if (direction != FETCH_FORWARD) throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public int getFetchDirection() throws java.sql.SQLException {
        return FETCH_FORWARD;
    }

    @Override
    public void setFetchSize(int rows) throws java.sql.SQLException {
        this.rows.setFetchSize(rows);
    }

    @Override
    public int getFetchSize() throws java.sql.SQLException {
        return rows.getFetchSize();
    }

    @Override
    public int getType() throws java.sql.SQLException {
        return TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws java.sql.SQLException {
        return CONCUR_READ_ONLY;
    }

    @Override
    public boolean rowUpdated() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public boolean rowInserted() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public boolean rowDeleted() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNull(int columnIndex) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBoolean(int columnIndex, boolean value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateByte(int columnIndex, byte value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateShort(int columnIndex, short value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateInt(int columnIndex, int value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateLong(int columnIndex, long value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateFloat(int columnIndex, float value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateDouble(int columnIndex, double value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBigDecimal(int columnIndex, java.math.BigDecimal value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateString(int columnIndex, java.lang.String value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBytes(int columnIndex, byte[] value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateDate(int columnIndex, java.sql.Date value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateTime(int columnIndex, java.sql.Time value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateTimestamp(int columnIndex, java.sql.Timestamp value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateAsciiStream(int columnIndex, java.io.InputStream value, int length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBinaryStream(int columnIndex, java.io.InputStream value, int length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateCharacterStream(int columnIndex, java.io.Reader value, int length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateObject(int columnIndex, java.lang.Object value, int scaleOrLength) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateObject(int columnIndex, java.lang.Object value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNull(java.lang.String columnLabel) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBoolean(java.lang.String columnLabel, boolean value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateByte(java.lang.String columnLabel, byte value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateShort(java.lang.String columnLabel, short value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateInt(java.lang.String columnLabel, int value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateLong(java.lang.String columnLabel, long value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateFloat(java.lang.String columnLabel, float value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateDouble(java.lang.String columnLabel, double value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBigDecimal(java.lang.String columnLabel, java.math.BigDecimal value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateString(java.lang.String columnLabel, java.lang.String value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBytes(java.lang.String columnLabel, byte[] value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateDate(java.lang.String columnLabel, java.sql.Date value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateTime(java.lang.String columnLabel, java.sql.Time value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateTimestamp(java.lang.String columnLabel, java.sql.Timestamp value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateAsciiStream(java.lang.String columnLabel, java.io.InputStream value, int length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBinaryStream(java.lang.String columnLabel, java.io.InputStream value, int length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateCharacterStream(java.lang.String columnLabel, java.io.Reader reader, int length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateObject(java.lang.String columnLabel, java.lang.Object value, int scaleOrLength) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateObject(java.lang.String columnLabel, java.lang.Object value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void insertRow() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateRow() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void deleteRow() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void refreshRow() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void cancelRowUpdates() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void moveToInsertRow() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void moveToCurrentRow() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.Statement getStatement() throws java.sql.SQLException {
        return owner;
    }

    @Override
    public java.lang.Object getObject(int columnIndex, java.util.Map<java.lang.String, java.lang.Class<?>> map) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.Ref getRef(int columnIndex) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.Blob getBlob(int columnIndex) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.Clob getClob(int columnIndex) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.Array getArray(int columnIndex) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.lang.Object getObject(java.lang.String columnLabel, java.util.Map<java.lang.String, java.lang.Class<?>> map) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.Ref getRef(java.lang.String columnLabel) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.Blob getBlob(java.lang.String columnLabel) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.Clob getClob(java.lang.String columnLabel) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.Array getArray(java.lang.String columnLabel) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws java.sql.SQLException {
        CommandHandler v = value(columnIndex);
        return wasNull ? null : v.getDate(columnIndex, cal, ex());
    }

    @Override
    public java.sql.Date getDate(java.lang.String columnLabel, java.util.Calendar cal) throws java.sql.SQLException {
        return getDate(findColumn(columnLabel), cal);
    }

    @Override
    public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws java.sql.SQLException {
        CommandHandler v = value(columnIndex);
        return wasNull ? null : v.getTime(columnIndex, cal, ex());
    }

    @Override
    public java.sql.Time getTime(java.lang.String columnLabel, java.util.Calendar cal) throws java.sql.SQLException {
        return getTime(findColumn(columnLabel), cal);
    }

    @Override
    public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws java.sql.SQLException {
        CommandHandler v = value(columnIndex);
        return wasNull ? null : v.getTimestamp(cal, ex());
    }

    @Override
    public java.sql.Timestamp getTimestamp(java.lang.String columnLabel, java.util.Calendar cal) throws java.sql.SQLException {
        return getTimestamp(findColumn(columnLabel), cal);
    }

    @Override
    public java.net.URL getURL(int columnIndex) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.net.URL getURL(java.lang.String columnLabel) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateRef(int columnIndex, java.sql.Ref value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateRef(java.lang.String columnLabel, java.sql.Ref value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBlob(int columnIndex, java.sql.Blob value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBlob(java.lang.String columnLabel, java.sql.Blob value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateClob(int columnIndex, java.sql.Clob value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateClob(java.lang.String columnLabel, java.sql.Clob value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateArray(int columnIndex, java.sql.Array value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateArray(java.lang.String columnLabel, java.sql.Array value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.RowId getRowId(int columnIndex) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.RowId getRowId(java.lang.String columnLabel) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateRowId(int columnIndex, java.sql.RowId value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateRowId(java.lang.String columnLabel, java.sql.RowId value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public int getHoldability() throws java.sql.SQLException {
        return CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public boolean isClosed() throws java.sql.SQLException {
        return closed;
    }

    @Override
    public void updateNString(int columnIndex, java.lang.String nString) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNString(java.lang.String columnLabel, java.lang.String nString) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNClob(int columnIndex, java.sql.NClob nClob) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNClob(java.lang.String columnLabel, java.sql.NClob nClob) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.NClob getNClob(int columnIndex) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.NClob getNClob(java.lang.String columnLabel) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.SQLXML getSQLXML(int columnIndex) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.SQLXML getSQLXML(java.lang.String columnLabel) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateSQLXML(int columnIndex, java.sql.SQLXML xmlObject) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateSQLXML(java.lang.String columnLabel, java.sql.SQLXML xmlObject) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.lang.String getNString(int columnIndex) throws java.sql.SQLException {
        return getString(columnIndex);
    }

    @Override
    public java.lang.String getNString(java.lang.String columnLabel) throws java.sql.SQLException {
        return getString(columnLabel);
    }

    @Override
    public java.io.Reader getNCharacterStream(int columnIndex) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.io.Reader getNCharacterStream(java.lang.String columnLabel) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNCharacterStream(int columnIndex, java.io.Reader value, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNCharacterStream(java.lang.String columnLabel, java.io.Reader reader, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateAsciiStream(int columnIndex, java.io.InputStream value, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBinaryStream(int columnIndex, java.io.InputStream value, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateCharacterStream(int columnIndex, java.io.Reader value, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateAsciiStream(java.lang.String columnLabel, java.io.InputStream value, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBinaryStream(java.lang.String columnLabel, java.io.InputStream value, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateCharacterStream(java.lang.String columnLabel, java.io.Reader reader, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBlob(int columnIndex, java.io.InputStream inputStream, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBlob(java.lang.String columnLabel, java.io.InputStream inputStream, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateClob(int columnIndex, java.io.Reader reader, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateClob(java.lang.String columnLabel, java.io.Reader reader, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNClob(int columnIndex, java.io.Reader reader, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNClob(java.lang.String columnLabel, java.io.Reader reader, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNCharacterStream(int columnIndex, java.io.Reader value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNCharacterStream(java.lang.String columnLabel, java.io.Reader reader) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateAsciiStream(int columnIndex, java.io.InputStream value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBinaryStream(int columnIndex, java.io.InputStream value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateCharacterStream(int columnIndex, java.io.Reader value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateAsciiStream(java.lang.String columnLabel, java.io.InputStream value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBinaryStream(java.lang.String columnLabel, java.io.InputStream value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateCharacterStream(java.lang.String columnLabel, java.io.Reader reader) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBlob(int columnIndex, java.io.InputStream inputStream) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBlob(java.lang.String columnLabel, java.io.InputStream inputStream) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateClob(int columnIndex, java.io.Reader reader) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateClob(java.lang.String columnLabel, java.io.Reader reader) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNClob(int columnIndex, java.io.Reader reader) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNClob(java.lang.String columnLabel, java.io.Reader reader) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T getObject(int columnIndex, java.lang.Class<T> type) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T getObject(java.lang.String columnLabel, java.lang.Class<T> type) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }
    @Override
    public <T> T unwrap(java.lang.Class<T> iface) throws java.sql.SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        throw new java.sql.SQLException("not a wrapper for " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(java.lang.Class<?> iface) throws java.sql.SQLException {
        return iface.isInstance(this);
    }
}
