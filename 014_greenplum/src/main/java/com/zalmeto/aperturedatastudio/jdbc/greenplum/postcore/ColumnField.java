package com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore;

import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.ParameterValue;

/**
 * One column of a row description, and the value of that column in the last data row read.
 */
public class ColumnField {
  public final String name;
  public final int typeOid;
  public final int tableOid;
  public final int columnNumber;
  public ParameterValue value;

  public ColumnField(String name, int typeOid, int tableOid, int columnNumber) {
    this.name = name;
    this.typeOid = typeOid;
    this.tableOid = tableOid;
    this.columnNumber = columnNumber;
  }
}
