/*
 * Walks a tree recursively, dispatching each child after its own subtree. The start node itself is
 * never dispatched.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

/**
 * Depth-first recursive traverser of the SQL parse tree.
 */
public final class RecursiveTraverser extends TreeTraverser {
      private static String footprint = "$Revision$";

      /**
       * The start node's direct children are dispatched at depth 1. A false from dispatch ends
       * this call's sibling loop and is returned.
       */
      public boolean traverseRecursive(SqlNode n) throws SQLException {
            boolean cont = true;
            this.depth++;

            if (n != null && cont) {
                  SqlNode child;
                  for (child = n.getFirstChild(); child != null && cont; child = child.getNextSibling()) {
                        this.traverseRecursive(child);
                        cont = this.dispatch(child, this.depth);
                  }
            }

            --this.depth;
            return cont;
      }
}
