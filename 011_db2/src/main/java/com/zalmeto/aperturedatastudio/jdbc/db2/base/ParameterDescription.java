package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;

/** What the server described of one parameter: its SQL type, size, type name and mode. */
public class ParameterDescription {
  public int sqlType;
  public int precision;
  public int scale;
  public int hasPrefix;
  public int mode;
  public int flag;
  public String typeName;
  public String schema;
  public CharConverter charset;
}
