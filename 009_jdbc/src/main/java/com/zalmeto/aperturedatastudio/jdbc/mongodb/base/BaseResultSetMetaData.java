package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/** The JDBC description of a result's columns (a RowDescription). */
public class BaseResultSetMetaData implements ResultSetMetaData {
    private RowDescription description;
    private BaseExceptions exceptions;

    public BaseResultSetMetaData() {
    }

    public BaseResultSetMetaData(Object description, BaseExceptions exceptions) {
        init(description, exceptions);
    }

    public void init(Object description, BaseExceptions exceptions) {
        this.description = description == null ? new RowDescription() : (RowDescription) description;
        this.exceptions = exceptions;
    }

    private ParamValue column(int column) throws SQLException {
        if (column < 1 || column > description.getColumnCount()) throw exceptions.createException(6019);
        return description.getColumn(column);
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    @Override public int getColumnCount() { return description.getColumnCount(); }
    @Override public boolean isAutoIncrement(int c) throws SQLException { return column(c).autoIncrement; }
    @Override public boolean isCaseSensitive(int c) throws SQLException { return column(c).caseSensitive; }
    @Override public boolean isSearchable(int c) throws SQLException { return column(c).searchable; }
    @Override public boolean isCurrency(int c) throws SQLException { column(c); return false; }
    @Override public int isNullable(int c) throws SQLException { return column(c).nullability; }
    @Override public boolean isSigned(int c) throws SQLException { return column(c).signedFlag; }
    @Override public int getColumnDisplaySize(int c) throws SQLException { return column(c).displaySize; }
    @Override public String getColumnLabel(int c) throws SQLException { ParamValue p = column(c); return text(p.columnLabel != null ? p.columnLabel : p.name); }
    @Override public String getColumnName(int c) throws SQLException { ParamValue p = column(c); return text(p.name != null ? p.name : p.columnLabel); }
    @Override public String getSchemaName(int c) throws SQLException { return text(column(c).schemaName); }
    @Override public int getPrecision(int c) throws SQLException { return column(c).precision; }
    @Override public int getScale(int c) throws SQLException { return column(c).scale; }
    @Override public String getTableName(int c) throws SQLException { return text(column(c).tableName); }
    @Override public String getCatalogName(int c) throws SQLException { return text(column(c).catalogName); }
    @Override public int getColumnType(int c) throws SQLException { return column(c).sqlType; }
    @Override public String getColumnTypeName(int c) throws SQLException { return text(column(c).typeName); }
    @Override public boolean isReadOnly(int c) throws SQLException { return column(c).readOnly; }
    @Override public boolean isWritable(int c) throws SQLException { return column(c).writable; }
    @Override public boolean isDefinitelyWritable(int c) throws SQLException { return column(c).writable && !column(c).readOnly; }

    /** The class of getObject's values for the column's JDBC type. */
    @Override
    public String getColumnClassName(int c) throws SQLException {
        return className(column(c).sqlType);
    }

    static String className(int sqlType) {
        switch (sqlType) {
            case Types.BIT: case Types.BOOLEAN: return Boolean.class.getName();
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return Integer.class.getName();
            case Types.BIGINT: return Long.class.getName();
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return Double.class.getName();
            case Types.NUMERIC: case Types.DECIMAL: return BigDecimal.class.getName();
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return byte[].class.getName();
            case Types.DATE: return java.sql.Date.class.getName();
            case Types.TIME: case Types.TIME_WITH_TIMEZONE: return java.sql.Time.class.getName();
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return java.sql.Timestamp.class.getName();
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
            case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB: return String.class.getName();
            default: return Object.class.getName();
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
