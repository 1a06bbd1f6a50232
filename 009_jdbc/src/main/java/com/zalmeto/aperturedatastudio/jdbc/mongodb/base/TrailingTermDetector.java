/*
 * Reports whether, in pre-order, any node after an EXISTS keyword is something other than a
 * distinct token, a modifier token or a term list. Nodes before the first EXISTS are ignored, and
 * hasTrailingTerms resets both flags, so an instance can be reused.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

/**
 * Detects whether a parsed SQL tree has further terms after an EXISTS keyword.
 */
final class TrailingTermDetector implements BaseSQLTreeTraversalVisitor {
      private static String footprint = "$Revision$";
      private boolean found = false;
      private boolean sawKeyword = false;
      private BaseExceptions exceptions;

      public boolean hasTrailingTerms(SqlNode n, BaseExceptions ex) throws SQLException {
            this.found = false;
            this.sawKeyword = false;
            IterativeTraverser t = new IterativeTraverser();
            this.exceptions = ex;
            t.setExceptions(this.exceptions);
            t.setVisitor(this);
            t.traverseIterative(n);
            return this.found;
      }

      @Override
      public boolean visit(SqlNode n, int depth) throws SQLException {
            // Once sawKeyword is set, the first node of any other type sets found and returns
            // false to end the walk early.
            if (n.type == SqlNode.keywordExists) {
                  this.sawKeyword = true;
                  return true;
            } else if (!this.sawKeyword || n.type == SqlNode.distinctToken || n.type == SqlNode.modifierToken || n.type == SqlNode.termList) {
                  return true;
            } else {
                  this.found = true;
                  return false;
            }
      }
}
