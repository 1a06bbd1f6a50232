package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

/**
 * Groups a child under node type 20. Its cost comes from the child through UnaryNode.countLeaves.
 */
public class ParenNode extends UnaryNode {

    static String footprint = "$Revision$";
    /**
     * Construct paren (bracket) node
     *
     * @param child of this node
     */
    public ParenNode(QueryNode child) {
        super(20, child);
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @Override
	public boolean isAggregate() {
        return false;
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
        return new ParenNode(getChild().copy());
    }

    /** {@inheritDoc} */
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }

}
