package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.drda.SqlColumnDescriptor;

import java.sql.SQLException;

/**
 * The parameters of a statement, numbered from 1: each has an input slot (1, "A") and an output
 * slot (2, "B"), and what the server described of it. modified is set when a value changes.
 */
public class ParameterRow {
  public BaseConnection connection;
  public boolean modified;
  private final BaseExceptions exceptions;
  private final ColumnValue[][] values;
  private final ParameterDescription[] metadata;

  public ParameterRow(Integer count, BaseExceptions exceptions, BaseConnection connection) {
    this.exceptions = exceptions;
    this.connection = connection;
    this.values = new ColumnValue[count][2];
    this.metadata = new ParameterDescription[count];
  }

  public int size() {
    return values.length;
  }

  public int getParameterCount() {
    return values.length;
  }

  private void checkIndex(int index, int slot) throws SQLException {
    if (index < 1 || index > values.length || slot < 1 || slot > 2)
      throw exceptions.createException(6006, new String[]{Integer.toString(index)});
  }

  public ColumnValue getValue(int index, int slot) throws SQLException {
    checkIndex(index, slot);
    return values[index - 1][slot - 1];
  }

  public void setValue(int index, int slot, ColumnValue value) throws SQLException {
    checkIndex(index, slot);
    values[index - 1][slot - 1] = value;
    modified = true;
  }

  public ColumnValue getDescriptorA(int index) throws SQLException {
    return getValue(index, 1);
  }

  public ColumnValue getDescriptorB(int index) throws SQLException {
    return getValue(index, 2);
  }

  /** What the server described of the parameter at 0-based position, or null before it did. */
  public ParameterDescription getMetadata(int position) {
    return metadata[position];
  }

  public void setMetadata(int position, ParameterDescription description) {
    metadata[position] = description;
  }

  /** The SQL type, scale and nullability of a slot's value, for binding it in a package. */
  public SqlColumnDescriptor getParameter(int index, int slot) throws SQLException {
    ColumnValue value = getValue(index, slot);
    SqlColumnDescriptor d = new SqlColumnDescriptor();
    if (value != null) {
      d.sqlType = (short) value.sqlType;
      d.sqlScale = (short) value.scale;
    }
    ParameterDescription m = metadata[index - 1];
    if (m != null) {
      d.sqlPrecision = (short) m.precision;
      d.flags = (byte) m.flag;
    }
    d.nullability = 1;
    return d;
  }
}
