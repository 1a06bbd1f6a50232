package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The columns named in the ON condition of a join, with the joined table.
 */
public class JoinCondition {

  private final List<String> columns = new ArrayList<>();
  private String tableName;

  public void addColumn(String column) {
    columns.add(column);
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public List<String> getColumns() {
    return columns;
  }

  public String getTableName() {
    return tableName;
  }

  /**
   * Folds the unquoted parts of text as the connection's identifierMode says: 1 upper case, 2
   * lower case, otherwise as it is. Quoted parts stay; null stays null.
   */
  public static String convert(String text, BaseConnection conn) {
    if (text == null || (conn.identifierMode != 1 && conn.identifierMode != 2)) {
      return text;
    }
    StringBuilder sb = new StringBuilder();
    char quote = 0;
    for (char c : text.toCharArray()) {
      if (quote == 0 && (c == '"' || c == '\'')) {
        quote = c;
      } else if (c == quote) {
        quote = 0;
      }
      sb.append(quote != 0 || c == quote ? c : (conn.identifierMode == 1 ? String.valueOf(c).toUpperCase(Locale.ROOT) : String.valueOf(c).toLowerCase(Locale.ROOT)));
    }
    return sb.toString();
  }
}
