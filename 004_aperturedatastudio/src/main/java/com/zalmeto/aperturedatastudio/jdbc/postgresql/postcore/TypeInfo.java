package com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore;

/**
 * The JDBC view of a server type.
 */
public class TypeInfo {
  public int sqlType;
  public int precision;
  public int scale;
  public String typeName;

  TypeInfo(int sqlType, int precision, int scale, String typeName) {
    this.sqlType = sqlType;
    this.precision = precision;
    this.scale = scale;
    this.typeName = typeName;
  }
}
