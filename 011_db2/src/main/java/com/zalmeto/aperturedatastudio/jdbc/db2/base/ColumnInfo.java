package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;

import java.util.Properties;

/**
 * What a value needs to know of its column: SQL type, size, scale and character converter.
 */
public interface ColumnInfo {

  int getSqlType();

  int getColumnSize();

  int getScale();

  CharConverter getConverter(Properties props);
}
