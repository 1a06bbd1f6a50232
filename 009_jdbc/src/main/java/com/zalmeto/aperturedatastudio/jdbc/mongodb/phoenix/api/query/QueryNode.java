package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;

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

    public abstract void accept(QueryVisitor v) throws PhoenixException;

    /** The column the node stands for, or null when it stands for no single column. */
    public abstract ColumnMetadata2 getColumnMeta();

    /** False unless a node type knows that superNode already implies it. */
    boolean isSubsumedBy(QueryNode superNode) {
        return false;
    }

    /** False unless a node type knows that it holds for the adapter's current values. */
    public boolean appliesTo(AbstractDataAdapter adapter) {
        return false;
    }

    /**
     * Joins two conditions with AND; a null operand gives the other. An AND node operand takes the
     * other's terms in place, and a term already implied by an AND operand's term is dropped.
     */
    public static QueryNode combineAnd(QueryNode left, QueryNode right) {
        if (left == null) return right;
        if (right == null) return left;
        if (left.nodeType == 28) {
            ((AndNode) left).addChild(right);
            return left;
        }
        if (right.nodeType == 28) {
            AndNode and = (AndNode) right;
            for (int i = 0; i < and.getChildCount(); i++) {
                if (left.isSubsumedBy(and.getChild(i))) return and;
            }
            and.addChild(left);
            return and;
        }
        return new AndNode(left, right);
    }

    /** Joins two conditions with OR (node type 29); a null operand gives the other. */
    public static QueryNode combineOr(QueryNode left, QueryNode right) {
        if (left == null) return right;
        if (right == null) return left;
        if (left.nodeType == 29) {
            ((OrNode) left).addChild(right);
            return left;
        }
        if (right.nodeType == 29) {
            ((OrNode) right).addChild(left);
            return right;
        }
        return new OrNode(left, right);
    }
}
