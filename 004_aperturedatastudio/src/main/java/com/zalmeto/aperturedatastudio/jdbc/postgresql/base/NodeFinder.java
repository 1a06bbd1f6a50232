package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * Finds the first node of a kind in a tree.
 */
public class NodeFinder {

  public ParseNode find(ParseNode tree, int kind, BaseExceptions exceptions) throws SQLException {
    return ParseNode.find(tree, kind);
  }
}
