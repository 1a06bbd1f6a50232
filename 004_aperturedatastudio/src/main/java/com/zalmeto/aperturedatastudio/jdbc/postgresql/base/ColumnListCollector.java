package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * The items of a select list; for a whole tree, the one of its first statement.
 */
public class ColumnListCollector extends NodeGroupCollector {

  @Override
  public int collect(ParseNode node, BaseExceptions exceptions) throws SQLException {
    if (node != null && node.kind == ParseNode.ROOT) {
      ParseNode body = node.firstChild().firstChild();
      while (body != null && body.kind != ParseNode.BODY) {
        body = body.nextSibling();
      }
      if (body == null) {
        groups.clear();
        return 0;
      }
      node = body;
    }
    return super.collect(node, exceptions);
  }

  /** Collects the select list of the tree parsed from sql. */
  public void process(ParseNode tree, String sql, BaseExceptions exceptions) throws SQLException {
    collect(tree, exceptions);
  }
}
