package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

/** The JDBC description of a statement's parameters, as the data source described them. */
public class BaseParameterMetaData implements ParameterMetaData {
    private ParameterBinding binding;

    public BaseParameterMetaData() {
    }

    public BaseParameterMetaData(ParameterBinding binding) {
        init(binding);
    }

    public void init(ParameterBinding binding) {
        this.binding = binding;
    }

    private ColumnInfo info(int param) throws SQLException {
        ColumnInfo info = binding.getColumnInfo(param);
        return info == null ? new ColumnInfo() : info;
    }

    @Override public int getParameterCount() { return binding.getCount(); }
    @Override public int isNullable(int param) throws SQLException { return info(param).nullable; }
    @Override public boolean isSigned(int param) throws SQLException { return info(param).signed; }
    @Override public int getPrecision(int param) throws SQLException { return info(param).precision; }
    @Override public int getScale(int param) throws SQLException { return info(param).scale; }
    @Override public String getParameterTypeName(int param) throws SQLException { return info(param).typeName; }
    @Override public String getParameterClassName(int param) throws SQLException { return BaseResultSetMetaData.className(getParameterType(param)); }

    /** The type described, else the type of the value set, else VARCHAR. */
    @Override
    public int getParameterType(int param) throws SQLException {
        ColumnInfo info = binding.getColumnInfo(param);
        if (info != null) return info.type;
        ColumnValue cell = binding.getColumn(param);
        return cell != null && cell.sqlType != Types.NULL ? cell.sqlType : Types.VARCHAR;
    }

    @Override
    public int getParameterMode(int param) throws SQLException {
        binding.getColumnInfo(param);
        ColumnValue cell = binding.getColumn(param);
        return cell == null ? parameterModeIn : cell.mode;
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
