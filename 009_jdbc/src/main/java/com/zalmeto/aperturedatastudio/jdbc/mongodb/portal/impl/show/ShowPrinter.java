package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.show;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Console output helpers: a title underlined with '=', and the current row of a result set on
 * one line.
 */
public final class ShowPrinter {

  private ShowPrinter() {
  }

  /** The title, then the subtitle when there is one, then a rule as long as the title. */
  public static void printTitle(PrintStream out, String title, String subtitle) {
    out.println(title);
    if (subtitle != null) {
      out.println(subtitle);
    }
    out.println("=".repeat(title.length()));
  }

  /** The current row's values separated by ", ", each as label=value when labels are asked for. */
  public static void printRow(PrintStream out, ResultSet rs, boolean withLabels) throws SQLException {
    ResultSetMetaData md = rs.getMetaData();
    StringBuilder line = new StringBuilder();
    for (int i = 1; i <= md.getColumnCount(); i++) {
      if (i > 1) {
        line.append(", ");
      }
      if (withLabels) {
        line.append(md.getColumnLabel(i)).append('=');
      }
      line.append(rs.getString(i));
    }
    out.println(line);
  }
}
