package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

/**
 * Creates the values of driver result sets.
 */
public class ValueFactory {

  public DataValue createValue(int sqlType, ValueSettings settings, Object value) {
    return new DataValue(sqlType, value);
  }
}
