package com.zalmeto.aperturedatastudio.jdbc.db2.base;

/**
 * A TINYINT value (type code 51).
 */
public class ByteData extends ByteBaseData {

  public ByteData(BaseConnection c) {
    super(c, 51);
  }
}
