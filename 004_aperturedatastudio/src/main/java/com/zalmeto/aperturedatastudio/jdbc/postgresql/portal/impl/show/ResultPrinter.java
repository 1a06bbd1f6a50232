package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.show;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Writes result sets as delimited text.
 */
public final class ResultPrinter {

  private ResultPrinter() {
  }

  /** A header line of labels (unless noHeader), then one line per row; SQL NULL prints as NULL. */
  public static void showDelimited(PrintStream out, ResultSet rs, boolean noHeader, char delimiter) throws SQLException {
    ResultSetMetaData md = rs.getMetaData();
    int n = md.getColumnCount();
    StringBuilder line = new StringBuilder();
    if (!noHeader) {
      for (int i = 1; i <= n; i++) {
        line.append(i > 1 ? String.valueOf(delimiter) : "").append(md.getColumnLabel(i));
      }
      out.println(line);
    }
    while (rs.next()) {
      line.setLength(0);
      for (int i = 1; i <= n; i++) {
        String v = rs.getString(i);
        line.append(i > 1 ? String.valueOf(delimiter) : "").append(v == null ? "NULL" : v);
      }
      out.println(line);
    }
  }
}
