package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers about the statements of a tree, one entry per statement.
 */
public class TreeInspector {

  /** The SQL text of each statement, trimmed; the ';' ending it only when keepSeparators. */
  public List<String> getTableNames(ParseNode tree, boolean keepSeparators, BaseExceptions exceptions) throws SQLException {
    List<String> texts = new ArrayList<>();
    for (ParseNode stmt = tree.firstChild(); stmt != null; stmt = stmt.nextSibling()) {
      StringBuilder sb = new StringBuilder();
      for (ParseNode leaf : ParseNode.leaves(stmt, new ArrayList<>())) {
        if (leaf.text != null && (keepSeparators || leaf.kind != ParseNode.SEMICOLON)) {
          sb.append(leaf.text);
        }
      }
      texts.add(sb.toString().trim());
    }
    return texts;
  }

  /** The number of parameter markers of each statement. */
  public List<Integer> getParamGroupSizes(ParseNode tree, BaseExceptions exceptions) throws SQLException {
    List<Integer> sizes = new ArrayList<>();
    for (ParseNode stmt = tree.firstChild(); stmt != null; stmt = stmt.nextSibling()) {
      int n = 0;
      for (ParseNode leaf : ParseNode.leaves(stmt, new ArrayList<>())) {
        if (leaf.kind == ParseNode.PARAMETER) {
          n++;
        }
      }
      sizes.add(n);
    }
    return sizes;
  }
}
