package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.sql.SQLException;

/** The java.sql.ResultSetMetaData of a ColumnCollection. */
public class ColumnsMetaData implements java.sql.ResultSetMetaData {
    private final ColumnCollection cols;

    public ColumnsMetaData(ColumnCollection cols) {
        this.cols = cols != null ? cols : new ColumnCollection();
    }

    @Override
    public int getColumnCount() throws java.sql.SQLException {
        return cols.size();
    }

    @Override
    public boolean isAutoIncrement(int column) throws java.sql.SQLException {
        return false;
    }

    @Override
    public boolean isCaseSensitive(int column) throws java.sql.SQLException {
        return cols.get(column).caseSensitive;
    }

    @Override
    public boolean isSearchable(int column) throws java.sql.SQLException {
        return true;
    }

    @Override
    public boolean isCurrency(int column) throws java.sql.SQLException {
        return false;
    }

    @Override
    public int isNullable(int column) throws java.sql.SQLException {
        return cols.get(column).nullable;
    }

    @Override
    public boolean isSigned(int column) throws java.sql.SQLException {
        return cols.get(column).signed;
    }

    @Override
    public int getColumnDisplaySize(int column) throws java.sql.SQLException {
        return cols.get(column).displaySize;
    }

    @Override
    public java.lang.String getColumnLabel(int column) throws java.sql.SQLException {
        return cols.get(column).label != null ? cols.get(column).label : cols.get(column).name;
    }

    @Override
    public java.lang.String getColumnName(int column) throws java.sql.SQLException {
        return cols.get(column).name;
    }

    @Override
    public java.lang.String getSchemaName(int column) throws java.sql.SQLException {
        return cols.get(column).schemaName;
    }

    @Override
    public int getPrecision(int column) throws java.sql.SQLException {
        return cols.get(column).precision;
    }

    @Override
    public int getScale(int column) throws java.sql.SQLException {
        return cols.get(column).scale;
    }

    @Override
    public java.lang.String getTableName(int column) throws java.sql.SQLException {
        return cols.get(column).tableName;
    }

    @Override
    public java.lang.String getCatalogName(int column) throws java.sql.SQLException {
        return cols.get(column).catalogName;
    }

    @Override
    public int getColumnType(int column) throws java.sql.SQLException {
        return cols.get(column).sqlType;
    }

    @Override
    public java.lang.String getColumnTypeName(int column) throws java.sql.SQLException {
        return cols.get(column).typeName;
    }

    @Override
    public boolean isReadOnly(int column) throws java.sql.SQLException {
        return true;
    }

    @Override
    public boolean isWritable(int column) throws java.sql.SQLException {
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws java.sql.SQLException {
        return false;
    }

    @Override
    public java.lang.String getColumnClassName(int column) throws java.sql.SQLException {
        return ParameterCell.className(cols.get(column).sqlType);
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
