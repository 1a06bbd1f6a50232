/*
 * Walks a parse tree in pre-order without recursion, passing each node and its depth to the
 * visitor through dispatch. The walk stops as soon as dispatch returns false. The start node is at
 * depth 0, and its own siblings are never visited.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

/**
 * Iterative pre-order traverser of the SQL parse tree.
 */
public final class IterativeTraverser extends TreeTraverser {
      private static String footprint = "$Revision$";
      private boolean descended;

      /**
       * Descends through first children, then climbs parents until one has a next sibling, and
       * ends once the walk climbs back to depth 0. It returns false in every case, so callers read
       * their results from the visitor.
       */
      public boolean traverseIterative(SqlNode n) throws SQLException {
            if (n == null) {
                  return false;
            } else {
                  this.depth = 0;

                  do {
                        this.descended = true;

                        do {
                              if (!this.dispatch(n, this.depth)) {
                                    return false;
                              }

                              if (n.firstChild == null) {
                                    this.descended = false;
                              } else {
                                    n = n.firstChild;
                                    ++this.depth;
                              }
                        } while (this.descended);

                        for(; n.nextSibling == null && this.depth != 0; --this.depth) {
                              n = n.parent;
                        }

                        n = n.nextSibling;
                  } while (this.depth != 0);

                  return false;
            }
      }
}
