package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import org.junit.jupiter.api.Test;

import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TreeWalkerTest {

  private final BaseExceptions exceptions = new BaseExceptions("DB2");

  /** root(SELECT_MARKER(), PAREN(SPACE), x) */
  private static SqlNode tree(SqlNode last) {
    SqlNode root = new SqlNode(SqlNode.KIND_8192);
    SqlNode paren = new SqlNode(SqlNode.PAREN);
    paren.addChild(new SqlNode(SqlNode.SPACE, " "));
    root.addChild(new SqlNode(SqlNode.SELECT_MARKER));
    root.addChild(paren);
    root.addChild(last);
    return root;
  }

  @Test
  void nodeFinderWalksPreOrder() throws SQLException {
    SqlNode column = new SqlNode(SqlNode.COLUMN_NAME, "C1");
    SqlNode root = tree(column);
    assertSame(column, new NodeFinder().findFirstOfType(root, SqlNode.COLUMN_NAME, exceptions));
    assertSame(root.getFirstChild().getNextSibling().getFirstChild(),
        new NodeFinder().findFirstOfType(root, SqlNode.SPACE, exceptions));
  }

  @Test
  void disallowedNodeAfterSelectStopsTheWalk() throws SQLException {
    assertTrue(new DisallowedNodeChecker().hasDisallowedNode(tree(new SqlNode(SqlNode.COLUMN_NAME, "C1")), exceptions));
    assertFalse(new DisallowedNodeChecker().hasDisallowedNode(tree(new SqlNode(SqlNode.TOKEN_1021)), exceptions));
  }
}
