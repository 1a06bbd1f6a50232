package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The ResultSetMetaData of a result: its columns (1-based) as the column list describes them.
 */
public class ResultSetMetaDataImpl implements ResultSetMetaData {

    /** The columns described. */
    public final ColumnList columnList;

    public ResultSetMetaDataImpl(ColumnList columnList) {
        this.columnList = columnList;
    }

    private ColumnMetadata column(int column) throws SQLException {
        if (column < 1 || column > getColumnCount()) {
            throw new SQLException("Invalid column index " + column, "07009");
        }
        return columnList.getColumn(column);
    }

    @Override public int getColumnCount() { return columnList.count(ColumnList.COUNT_PLAIN); }
    @Override public boolean isAutoIncrement(int column) throws SQLException { return column(column).isAutoIncrement(); }
    @Override public boolean isCaseSensitive(int column) throws SQLException { return column(column).isCaseSensitive; }
    @Override public boolean isSearchable(int column) throws SQLException { return column(column).isSearchable(); }
    @Override public boolean isCurrency(int column) throws SQLException { return column(column).isCurrency(); }
    @Override public int isNullable(int column) throws SQLException { return column(column).getNullable(); }
    @Override public boolean isSigned(int column) throws SQLException { return column(column).getIsSigned(); }
    @Override public int getColumnDisplaySize(int column) throws SQLException { return column(column).getDisplaySize(); }
    @Override public String getColumnLabel(int column) throws SQLException { ColumnMetadata c = column(column); return c.label != null ? c.label : c.name; }
    @Override public String getColumnName(int column) throws SQLException { ColumnMetadata c = column(column); return c.name != null ? c.name : c.label; }
    @Override public String getSchemaName(int column) throws SQLException { return column(column).schemaName; }
    @Override public int getPrecision(int column) throws SQLException { return column(column).getPrecision(); }
    @Override public int getScale(int column) throws SQLException { return column(column).getScale(); }
    @Override public String getTableName(int column) throws SQLException { return column(column).tableName; }
    @Override public String getCatalogName(int column) throws SQLException { return column(column).catalogName; }
    @Override public int getColumnType(int column) throws SQLException { return column(column).getType(); }
    @Override public String getColumnTypeName(int column) throws SQLException { return column(column).getTypeName(); }
    @Override public boolean isReadOnly(int column) throws SQLException { return column(column).isReadOnly(); }
    @Override public boolean isWritable(int column) throws SQLException { return column(column).isWritable(); }
    @Override public boolean isDefinitelyWritable(int column) throws SQLException { return false; }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        switch (column(column).getType()) {
            case Types.BIT: case Types.BOOLEAN: return Boolean.class.getName();
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return Integer.class.getName();
            case Types.BIGINT: return Long.class.getName();
            case Types.REAL: return Float.class.getName();
            case Types.FLOAT: case Types.DOUBLE: return Double.class.getName();
            case Types.NUMERIC: case Types.DECIMAL: return java.math.BigDecimal.class.getName();
            case Types.DATE: return java.sql.Date.class.getName();
            case Types.TIME: case Types.TIME_WITH_TIMEZONE: return java.sql.Time.class.getName();
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return java.sql.Timestamp.class.getName();
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return byte[].class.getName();
            case Types.BLOB: return java.sql.Blob.class.getName();
            case Types.CLOB: return java.sql.Clob.class.getName();
            default: return String.class.getName();
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        throw new SQLException("Not a wrapper of " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
