package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

public interface BaseSQLTreeTraversalVisitor {
    public static final String revision = "$Revision$";

    /**
     * Called for one node of the SQL parse tree, at its depth; the boolean is reported back to the traversal.
     */
    boolean visit(SqlNode node, int level) throws SQLException;
}
