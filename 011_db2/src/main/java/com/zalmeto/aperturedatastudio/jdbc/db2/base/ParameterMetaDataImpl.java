package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The description of a statement's parameters, read from its parameter row: the type of the value
 * bound, or what the server described; a parameter with an output slot is OUT (INOUT with both).
 */
public class ParameterMetaDataImpl implements ParameterMetaData {
  public ParameterRow parameters;

  /** Made by name for the reflective creator; initParameterMetaData sets it up. */
  public ParameterMetaDataImpl() {
  }

  public ParameterMetaDataImpl(ParameterRow parameters) {
    initParameterMetaData(parameters);
  }

  public void initParameterMetaData(ParameterRow parameters) {
    this.parameters = parameters;
  }

  private ParameterDescription described(int param) throws SQLException {
    parameters.getValue(param, 1);
    return parameters.getMetadata(param - 1);
  }

  private ColumnValue value(int param) throws SQLException {
    ColumnValue v = parameters.getValue(param, 1);
    return v != null ? v : parameters.getValue(param, 2);
  }

  @Override
  public int getParameterCount() {
    return parameters.size();
  }

  @Override
  public int isNullable(int param) throws SQLException {
    described(param);
    return parameterNullableUnknown;
  }

  @Override
  public boolean isSigned(int param) throws SQLException {
    switch (getParameterType(param)) {
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.REAL:
      case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
        return true;
      default:
        return false;
    }
  }

  @Override
  public int getPrecision(int param) throws SQLException {
    ParameterDescription m = described(param);
    return m == null ? 0 : m.precision;
  }

  @Override
  public int getScale(int param) throws SQLException {
    ParameterDescription m = described(param);
    if (m != null)
      return m.scale;
    ColumnValue v = value(param);
    return v == null ? 0 : v.scale;
  }

  @Override
  public int getParameterType(int param) throws SQLException {
    ParameterDescription m = described(param);
    if (m != null)
      return m.sqlType;
    ColumnValue v = value(param);
    return v == null ? Types.OTHER : v.sqlType;
  }

  @Override
  public String getParameterTypeName(int param) throws SQLException {
    ParameterDescription m = described(param);
    return m != null && m.typeName != null ? m.typeName : java.sql.JDBCType.valueOf(getParameterType(param)).getName();
  }

  @Override
  public String getParameterClassName(int param) throws SQLException {
    switch (getParameterType(param)) {
      case Types.VARCHAR: case Types.CHAR: case Types.LONGVARCHAR: case Types.CLOB: return "java.lang.String";
      case Types.SMALLINT: case Types.INTEGER: return "java.lang.Integer";
      case Types.BIGINT: return "java.lang.Long";
      case Types.REAL: return "java.lang.Float";
      case Types.DOUBLE: case Types.FLOAT: return "java.lang.Double";
      case Types.DECIMAL: case Types.NUMERIC: return "java.math.BigDecimal";
      case Types.DATE: return "java.sql.Date";
      case Types.TIME: return "java.sql.Time";
      case Types.TIMESTAMP: return "java.sql.Timestamp";
      case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return "[B";
      case Types.BOOLEAN: return "java.lang.Boolean";
      default: return "java.lang.Object";
    }
  }

  @Override
  public int getParameterMode(int param) throws SQLException {
    boolean in = parameters.getValue(param, 1) != null;
    boolean out = parameters.getValue(param, 2) != null;
    return in && out ? parameterModeInOut : out ? parameterModeOut : in ? parameterModeIn : parameterModeUnknown;
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (!iface.isInstance(this))
      throw new SQLException("Cannot unwrap to " + iface.getName(), "HY000");
    return iface.cast(this);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) {
    return iface.isInstance(this);
  }
}
