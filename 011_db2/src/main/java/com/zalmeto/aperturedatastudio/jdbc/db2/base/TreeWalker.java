package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

/**
 * Walks an SQL parse tree and calls its visitor at each node with the node's depth.
 */
public abstract class TreeWalker {

    /** Depth of the node being visited; the root is at level 0. */
    protected int level;
    private BaseSQLTreeTraversalVisitor visitor;
    private BaseExceptions exceptions;

    public void setVisitor(BaseSQLTreeTraversalVisitor visitor) {
        this.visitor = visitor;
    }

    public void setExceptions(BaseExceptions exceptions) {
        this.exceptions = exceptions;
    }

    /** Walks the tree below rootNode; the result tells whether the walk went to its end. */
    public abstract boolean walk(SqlNode rootNode) throws SQLException;

    /** The visitor's answer for the node: true to go on, false to stop. */
    protected boolean visitNode(SqlNode node, int level) throws SQLException {
        return visitor.visit(node, level);
    }
}
