package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

/**
 * Represents any node in the query tree with no children, such as
 * a literal or a column reference.
 * 
 */

public abstract class LeafNode extends QueryNode {

    /**
     * Every leaf reports itself as non-aggregate unless a subclass overrides this.
     */
    @Override
	public boolean isAggregate() {
        return false;
    }

    /**
     * @param type node type
     */
    protected LeafNode(int type) {
        super(type);
    }

    static String footprint = "$Revision$";

}
