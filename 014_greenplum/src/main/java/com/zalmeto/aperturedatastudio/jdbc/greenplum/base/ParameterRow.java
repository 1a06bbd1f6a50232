package com.zalmeto.aperturedatastudio.jdbc.greenplum.base;

import com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.ColumnField;

/**
 * The parameter values of one row, with the described target columns when they are known.
 */
public class ParameterRow {
  public final ParameterValue[] values;
  private final ColumnField[] columnDescriptors;

  public ParameterRow(ParameterValue[] values, ColumnField[] columnDescriptors) {
    this.values = values;
    this.columnDescriptors = columnDescriptors;
  }

  public boolean hasColumnDescriptors() {
    return columnDescriptors != null;
  }

  public ColumnField getColumnDescriptor(int index) {
    return columnDescriptors[index];
  }
}
