package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableRelation;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;

/**
 * The Class UnaryNode.
 */
public abstract class UnaryNode extends QueryNode {

    /**
     * The child node.
     *
     */
    
    static String footprint = "$Revision$";
/**
 * Not final, because wrap replaces it with an AliasNode around the previous child.
 */
private QueryNode child;

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     */
    public boolean isAggregate() {
        return false;
    }

    /**
     * Instantiates a new unary node.
     *
     * @param type of node
     * @param c child node
     */
    public UnaryNode(int type, QueryNode c) {
        super(type);
        child = c;
    }

    /**
     * Count leaves.
     *
     */
    @Override
	public int countLeaves() {
        // Cost and column metadata pass straight through from the child. A null child throws
        // NullPointerException here.
        return child.countLeaves();
    }

    /**
     * {@inheritDoc}
     */
    public ColumnMetadata2 getColumnMeta() {
        return child.getColumnMeta();
    }

    /**
     * @return the child.
     */
    public QueryNode getChild() {
        return child;
    }

    /**
     * Wrap.
     *
     * @param alias column metadata
     */
    void wrap(TableRelation alias) {
        // Each call adds one alias layer, so calling it twice gives AliasNode(AliasNode(child)).
        // getColumnMeta still reaches the original child through the aliases.
        child = new AliasNode(child, alias);
    }

}
