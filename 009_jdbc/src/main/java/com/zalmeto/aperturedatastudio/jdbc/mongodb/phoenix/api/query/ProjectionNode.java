package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

/**
 * Projection applied to its child node.
 */

public class ProjectionNode extends UnaryNode {

           
    static String footprint = "$Revision$";

    /**
     * project a unique column
     *
     * @param child of this node
     */
    public ProjectionNode(QueryNode child) {
        // Node type 32.
        super(32, child);
    }

    /**
     * Fixed cost of this node.
     */
    @Override
	public int countLeaves() {
        // Fixed cost of 50; the child's count is not added as in UnaryNode.countLeaves.
        return 50;
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     */
    public void accept(QueryVisitor v) throws SqlException {
        v.visit(this);
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     */
    public QueryNode copy() {
        // The child subtree is copied too, so wrapping the copy leaves the original tree as it
        // was.
        return new ProjectionNode(getChild().copy());
    }

    /** {@inheritDoc} */
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }

}
