/*
 * Contract for a per-type codec: write serializes one value, read restores it from the same byte
 * layout, and compare orders two values.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

public interface BaseTypeConverter {
  void write(BufferedOutputStream os, Object value) throws IOException;

  Object read(BufferedInputStream is) throws IOException;

  int compare(Object v1, Object v2);
}
