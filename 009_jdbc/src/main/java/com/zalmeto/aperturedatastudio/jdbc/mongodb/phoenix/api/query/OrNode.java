package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

/**
 * <p/>
 * A composite of two query trees
 */
public class OrNode extends CompositeNode {

    
    static String footprint = "$Revision$";

    /**
     * Construct a node from the given elements
     *
     * @param first  first child node
     * @param second second child node
     */
    public OrNode(QueryNode first, QueryNode second) {
        // Node type 29. The children are added in order: first, then second.
        super(29);
        addChild(first);
        addChild(second);
    }

    /**
     * Incomplete constructor. For use in {@link #copy()}
     */

    private OrNode() {
        // Leaves the node with no children; copy fills them through copyChildrenTo.
        super(29);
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
    public int countLeaves() {
        int min = children.size() == 0 ? 0 : Integer.MAX_VALUE;
        for (int i = 0; i < children.size(); i++) {
            min = Math.min(min, children.get(i).countLeaves());
        }
        if (min != 0) min /= children.size();
        return min;
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @Override
	public ColumnMetadata2 getColumnMeta() {
        // A composite spans two trees and has no single column, so it reports no metadata.
        return null;
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     */
    public QueryNode copy() {
        // Children are transferred onto the empty instance by CompositeNode.copyChildrenTo.
        OrNode clone = new OrNode();
        copyChildrenTo(clone);
        return clone;
    }

    /** {@inheritDoc} */
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }
}
