package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.show;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Column type names of result sets.
 */
public final class ColumnTypes {

  private ColumnTypes() {
  }

  /** The server's type name, with (precision) or (precision,scale) where the type has them. */
  public static String getTypeName(ResultSetMetaData md, int column) throws SQLException {
    String name = md.getColumnTypeName(column);
    int precision = md.getPrecision(column);
    int scale = md.getScale(column);
    if (precision <= 0) {
      return name;
    }
    return scale > 0 ? name + '(' + precision + ',' + scale + ')' : name + '(' + precision + ')';
  }
}
