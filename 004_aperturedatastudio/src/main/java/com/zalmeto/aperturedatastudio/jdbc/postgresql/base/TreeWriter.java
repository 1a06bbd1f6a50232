package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.RangeKeySet;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.UtilStringStream;

import java.sql.SQLException;

/**
 * Writes a tree back as SQL text.
 */
public class TreeWriter {

  /**
   * The text of the leaves under node; normalized, only the leading keywords of its first
   * statement, one space apart ("CREATE TABLE").
   */
  public String toText(ParseNode node, boolean normalized, BaseExceptions exceptions) throws SQLException {
    StringBuilder sb = new StringBuilder();
    if (normalized) {
      ParseNode head = ParseNode.find(node, ParseNode.HEAD);
      if (head != null) {
        for (ParseNode leaf : ParseNode.leaves(head, new java.util.ArrayList<>())) {
          if (leaf.text != null && leaf.kind != ParseNode.SPACE) {
            sb.append(sb.length() > 0 ? " " : "").append(leaf.text);
          }
        }
      }
      return sb.toString();
    }
    for (ParseNode leaf : ParseNode.leaves(node, new java.util.ArrayList<>())) {
      if (leaf.text != null) {
        sb.append(leaf.text);
      }
    }
    return sb.toString();
  }

  /** Writes the text of the leaves under node, leaving out the subtrees of the kinds in skip. */
  public void write(ParseNode node, UtilStringStream out, RangeKeySet skip, BaseExceptions exceptions) throws SQLException {
    if (skip != null && skip.contains(node.kind)) {
      return;
    }
    if (node.firstChild() == null && node.text != null) {
      out.append(node.text);
    }
    for (ParseNode c = node.firstChild(); c != null; c = c.nextSibling()) {
      write(c, out, skip, exceptions);
    }
  }

  /** The first name in the FROM clause; null without one. */
  public String getFirstTableName(ParseNode tree, BaseExceptions exceptions) throws SQLException {
    ParseNode from = ParseNode.find(tree, ParseNode.FROM_CLAUSE);
    if (from != null) {
      for (ParseNode leaf : ParseNode.leaves(from, new java.util.ArrayList<>())) {
        if (leaf.kind == ParseNode.NAME) {
          return leaf.text;
        }
      }
    }
    return null;
  }
}
