/*
 * Finds the first node of a given type in pre-order by running an IterativeTraverser with itself
 * as the visitor. visit stores the match and returns false to end the walk.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ParseNodeList;

import java.sql.SQLException;

/**
 * Locates a node of a given type in a parsed SQL tree.
 */
public class NodeFinder implements BaseSQLTreeTraversalVisitor {
      private static String footprint = "$Revision$";
      int targetType;
      SqlNode foundNode;
      private ParseNodeList collected;

      /**
       * The start node is tested too, and null means no match. foundNode is reset first, so a
       * reused finder never returns an earlier result.
       */
      protected SqlNode findFirst(SqlNode n, int targetType, BaseExceptions ex) throws SQLException {
            IterativeTraverser t = new IterativeTraverser();
            this.foundNode = null;
            this.targetType = targetType;
            t.setExceptions(ex);
            t.setVisitor(this);
            t.traverseIterative(n);
            return this.foundNode;
      }

      @Override
      public boolean visit(SqlNode n, int depth) throws SQLException {
            boolean result = true;
            if (n.type == this.targetType) {
                  result = false;
                  this.foundNode = n;
            }

            return result;
      }
}
