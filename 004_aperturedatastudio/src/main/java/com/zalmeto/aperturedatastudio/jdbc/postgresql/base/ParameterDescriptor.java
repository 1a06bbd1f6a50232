package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

/**
 * What the server described of one parameter.
 */
public class ParameterDescriptor {
  public int typeOid;
  public int sqlType;
  public int precision;
  public int scale;
  public String typeName;
  public boolean signed;
  public String encoding;
  public int nullability;
  /** A java.sql.ParameterMetaData mode. */
  public int mode;
  public int valueKind;
}
