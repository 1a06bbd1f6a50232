package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

/**
 * A node of a query expression tree; its node type tells which kind of node it is.
 */
public abstract class QueryNode {

    protected int nodeType;

    protected QueryNode(int nodeType) {
        this.nodeType = nodeType;
    }

    public int getNodeType() {
        return nodeType;
    }

    /** Whether the node's value is computed over a group of rows. */
    public abstract boolean isAggregate();

    /** The number of leaves under the node, the planner's cost of evaluating it. */
    public abstract int countLeaves();

    /** A copy of the node and its children. */
    public abstract QueryNode copy();
}
