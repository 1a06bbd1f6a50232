package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

/**
 * One column value of a driver result set, with its java.sql.Types code.
 */
public class DataValue {

  private final int type;
  private final Object value;

  public DataValue(int type, Object value) {
    this.type = type;
    this.value = value;
  }

  public int getType() {
    return type;
  }

  public boolean isNull() {
    return value == null;
  }

  public Object getObject() {
    return value;
  }
}
