package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

/**
 * Called by a TreeTraverser for each node it reaches; false stops the traversal.
 */
public interface BaseSQLTreeTraversalVisitor {

      boolean visit(SqlNode node, int depth) throws SQLException;
}
