package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.show;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Result sets as delimited lines: optionally the column labels, then one line per row with the
 * values separated by the delimiter (NULL for a null value).
 */
public final class DelimitedFormat {

  private DelimitedFormat() {
  }

  /** Prints the rows and returns how many there were. */
  public static int showDelimited(PrintStream out, ResultSet rs, boolean showHeader, char delimiter) throws SQLException {
    ResultSetMetaData md = rs.getMetaData();
    int n = md.getColumnCount();
    if (showHeader) {
      StringBuilder line = new StringBuilder();
      for (int i = 1; i <= n; i++) {
        line.append(i > 1 ? String.valueOf(delimiter) : "").append(md.getColumnLabel(i));
      }
      out.println(line);
    }
    int rows = 0;
    while (rs.next()) {
      StringBuilder line = new StringBuilder();
      for (int i = 1; i <= n; i++) {
        String v = rs.getString(i);
        line.append(i > 1 ? String.valueOf(delimiter) : "").append(v == null ? "NULL" : v);
      }
      out.println(line);
      rows++;
    }
    return rows;
  }
}
