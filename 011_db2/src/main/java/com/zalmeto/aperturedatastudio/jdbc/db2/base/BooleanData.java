package com.zalmeto.aperturedatastudio.jdbc.db2.base;

/**
 * A BOOLEAN value (type code 60).
 */
public class BooleanData extends BooleanBaseData {

  public BooleanData(BaseConnection c) {
    super(c, 60);
  }
}
