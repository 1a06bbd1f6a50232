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
    public boolean isAutoIncrement(int a0) throws java.sql.SQLException {
        return false;
    }

    @Override
    public boolean isCaseSensitive(int a0) throws java.sql.SQLException {
        return cols.get(a0).caseSensitive;
    }

    @Override
    public boolean isSearchable(int a0) throws java.sql.SQLException {
        return true;
    }

    @Override
    public boolean isCurrency(int a0) throws java.sql.SQLException {
        return false;
    }

    @Override
    public int isNullable(int a0) throws java.sql.SQLException {
        return cols.get(a0).nullable;
    }

    @Override
    public boolean isSigned(int a0) throws java.sql.SQLException {
        return cols.get(a0).signed;
    }

    @Override
    public int getColumnDisplaySize(int a0) throws java.sql.SQLException {
        return cols.get(a0).displaySize;
    }

    @Override
    public java.lang.String getColumnLabel(int a0) throws java.sql.SQLException {
        return cols.get(a0).label != null ? cols.get(a0).label : cols.get(a0).name;
    }

    @Override
    public java.lang.String getColumnName(int a0) throws java.sql.SQLException {
        return cols.get(a0).name;
    }

    @Override
    public java.lang.String getSchemaName(int a0) throws java.sql.SQLException {
        return cols.get(a0).schemaName;
    }

    @Override
    public int getPrecision(int a0) throws java.sql.SQLException {
        return cols.get(a0).precision;
    }

    @Override
    public int getScale(int a0) throws java.sql.SQLException {
        return cols.get(a0).scale;
    }

    @Override
    public java.lang.String getTableName(int a0) throws java.sql.SQLException {
        return cols.get(a0).tableName;
    }

    @Override
    public java.lang.String getCatalogName(int a0) throws java.sql.SQLException {
        return cols.get(a0).catalogName;
    }

    @Override
    public int getColumnType(int a0) throws java.sql.SQLException {
        return cols.get(a0).sqlType;
    }

    @Override
    public java.lang.String getColumnTypeName(int a0) throws java.sql.SQLException {
        return cols.get(a0).typeName;
    }

    @Override
    public boolean isReadOnly(int a0) throws java.sql.SQLException {
        return true;
    }

    @Override
    public boolean isWritable(int a0) throws java.sql.SQLException {
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int a0) throws java.sql.SQLException {
        return false;
    }

    @Override
    public java.lang.String getColumnClassName(int a0) throws java.sql.SQLException {
        return ParameterCell.className(cols.get(a0).sqlType);
    }
    @Override
    public <T> T unwrap(java.lang.Class<T> a0) throws java.sql.SQLException {
        if (a0.isInstance(this)) return a0.cast(this);
        throw new java.sql.SQLException("not a wrapper for " + a0.getName());
    }

    @Override
    public boolean isWrapperFor(java.lang.Class<?> a0) throws java.sql.SQLException {
        return a0.isInstance(this);
    }
}
