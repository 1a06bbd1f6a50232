package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

/**
 * One parameter of a statement: its value with the java.sql.Types type it was set with, and the
 * value returned for an output parameter.
 */
public class Parameter {

  public int sqlType;
  private final DataValue value;
  private DataValue outputValue;

  public Parameter(int sqlType, DataValue value) {
    this.sqlType = sqlType;
    this.value = value;
  }

  public boolean isNull() {
    return value == null || value.isNull();
  }

  public int getType() {
    return value == null ? DataValue.kindFor(sqlType) : value.getType();
  }

  public DataValue getValue() {
    return value;
  }

  public void setOutputValue(DataValue outputValue) {
    this.outputValue = outputValue;
  }

  public DataValue getOutputValue() {
    return outputValue;
  }
}
