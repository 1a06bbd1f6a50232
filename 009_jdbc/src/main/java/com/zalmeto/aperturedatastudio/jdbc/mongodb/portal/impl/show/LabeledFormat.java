package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.show;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Result sets one value a line, each as "label: value", rows separated by a blank line. A null
 * stream reads the rows without printing them, so only their count is returned.
 */
public final class LabeledFormat {

  private LabeledFormat() {
  }

  public static int showLabeled(PrintStream out, ResultSet rs, boolean showLabels) throws SQLException {
    ResultSetMetaData md = rs.getMetaData();
    int n = md.getColumnCount();
    int width = 0;
    for (int i = 1; i <= n; i++) {
      width = Math.max(width, md.getColumnLabel(i).length());
    }
    int rows = 0;
    while (rs.next()) {
      if (out != null) {
        if (rows > 0) {
          out.println();
        }
        for (int i = 1; i <= n; i++) {
          String v = rs.getString(i);
          String value = v == null ? "NULL" : v;
          out.println(showLabels ? String.format("%-" + width + "s: %s", md.getColumnLabel(i), value) : value);
        }
      }
      rows++;
    }
    return rows;
  }
}
