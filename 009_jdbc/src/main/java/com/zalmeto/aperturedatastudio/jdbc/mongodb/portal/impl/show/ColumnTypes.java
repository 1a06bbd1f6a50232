package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.show;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fixed-width display of result sets on a console.
 */
public final class ColumnTypes {

  private ColumnTypes() {
  }

  /** Optionally the labels and a dashed rule, then the rows, each column padded to its widest value. */
  public static int showGrid(PrintStream out, ResultSet rs, boolean showHeader) throws SQLException {
    ResultSetMetaData md = rs.getMetaData();
    int n = md.getColumnCount();
    int[] width = new int[n];
    List<String[]> rows = new ArrayList<>();
    String[] head = new String[n];
    for (int i = 0; i < n; i++) {
      head[i] = md.getColumnLabel(i + 1);
      width[i] = showHeader ? head[i].length() : 0;
    }
    while (rs.next()) {
      String[] row = new String[n];
      for (int i = 0; i < n; i++) {
        String v = rs.getString(i + 1);
        row[i] = v == null ? "NULL" : v;
        width[i] = Math.max(width[i], row[i].length());
      }
      rows.add(row);
    }
    if (showHeader) {
      printRow(out, head, width);
      String[] rule = new String[n];
      for (int i = 0; i < n; i++) {
        rule[i] = "-".repeat(width[i]);
      }
      printRow(out, rule, width);
    }
    for (String[] row : rows) {
      printRow(out, row, width);
    }
    return rows.size();
  }

  private static void printRow(PrintStream out, String[] cells, int[] width) {
    StringBuilder line = new StringBuilder();
    for (int i = 0; i < cells.length; i++) {
      line.append(i > 0 ? " " : "").append(String.format("%-" + Math.max(1, width[i]) + "s", cells[i]));
    }
    out.println(line.toString().replaceAll("\\s+$", ""));
  }

  /** The column's type name, with its precision and scale where the type has them. */
  public static String typeName(ResultSetMetaData md, int column) throws SQLException {
    String name = md.getColumnTypeName(column);
    int precision = md.getPrecision(column);
    int scale = md.getScale(column);
    switch (md.getColumnType(column)) {
      case java.sql.Types.CHAR: case java.sql.Types.VARCHAR: case java.sql.Types.NCHAR:
      case java.sql.Types.NVARCHAR: case java.sql.Types.BINARY: case java.sql.Types.VARBINARY:
        return precision > 0 ? name + "(" + precision + ")" : name;
      case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC:
        return precision > 0 ? name + "(" + precision + "," + scale + ")" : name;
      default:
        return name;
    }
  }
}
