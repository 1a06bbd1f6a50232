/*
 * Holds a fixed value as a leaf of the query tree. It reports no column metadata, counts as one
 * leaf, and its copies share the same value object.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;

/**
 * <p/>
 * Represent literal node.
 *
 */

public class LiteralNode extends LeafNode {

    /**
     * Literal value
     */
    
    static String footprint = "$Revision$";
private Object value;

    /**
     * Construct literal node from value
     *
     * @param value is node literal value
     */
    public LiteralNode(Object value) {
        super(36);
        this.value = value;
    }

    @Override
	public ColumnMetadata2 getColumnMeta() {
        return null;
    }

    /**
     * Visitors that do not override visit(LiteralNode), such as BindVisitor, inherit its empty
     * default and leave literals unchanged.
     */
    public void accept(QueryVisitor v) throws PhoenixException {
        v.visit(this);
    
    }

    public int countLeaves() {
        return 1;
    }

    /**
     * Only the node is new; the value reference is shared, not cloned.
     */
    public QueryNode copy() {
        return new LiteralNode(value);
    }
    
    public Object getValue(){
    	return this.value;
    }

    /** {@inheritDoc} */
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }
}
