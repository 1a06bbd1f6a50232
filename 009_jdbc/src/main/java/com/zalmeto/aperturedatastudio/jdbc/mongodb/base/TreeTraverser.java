package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

/**
 * Walks the SQL parse tree, handing each node with its depth to the visitor.
 */
public abstract class TreeTraverser {
      protected int depth;
      protected BaseSQLTreeTraversalVisitor visitor;
      protected BaseExceptions exceptions;

      public void setVisitor(BaseSQLTreeTraversalVisitor visitor) {
            this.visitor = visitor;
      }

      public void setExceptions(BaseExceptions exceptions) {
            this.exceptions = exceptions;
      }

      /** Hands n to the visitor; with no visitor the walk goes on. */
      protected boolean dispatch(SqlNode n, int depth) throws SQLException {
            return visitor == null || visitor.visit(n, depth);
      }
}
