package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.ObjectList;

/**
 * A select list item: its expression and the name of its column (the alias, or the last name).
 */
public class ColumnDescription {

  public final String expression;
  public final String name;

  public ColumnDescription(ObjectList tokens) {
    StringBuilder sb = new StringBuilder();
    for (Object t : tokens) {
      sb.append(sb.length() > 0 ? " " : "").append(t);
    }
    expression = sb.toString();
    String last = tokens.isEmpty() ? "" : String.valueOf(tokens.get(tokens.size() - 1));
    name = last.length() > 1 && last.startsWith("\"") && last.endsWith("\"") ? last.substring(1, last.length() - 1).replace("\"\"", "\"") : last;
  }
}
