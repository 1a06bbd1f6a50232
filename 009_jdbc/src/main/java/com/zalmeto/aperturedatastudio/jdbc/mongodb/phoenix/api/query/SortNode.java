package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

/**
 * <p/>
 * The sort node is applied to the child node.
 */
public class SortNode extends UnaryNode {

    
    static String footprint = "$Revision$";
    /**
     * Construct sort node by child node
     *
     * @param child of this node
     */
    public SortNode(QueryNode child) {
        // Node type 31.
        super(31, child);
    }

    /**
     * Fixed cost of this node.
     */
    @Override
	public int countLeaves() {
        // Fixed cost of 50, the same as ProjectionNode; the child's count is not used.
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
        // The child subtree is copied too, so the copy can be rewrapped independently.
        return new SortNode(getChild().copy());
    }

    /** {@inheritDoc} */
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }

}
