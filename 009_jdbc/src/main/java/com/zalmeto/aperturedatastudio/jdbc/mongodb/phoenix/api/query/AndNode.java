package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;

/**
 * The conjunction of its children (node type 28).
 */
public class AndNode extends CompositeNode {

    public AndNode(QueryNode left, QueryNode right) {
        super(28);
        addChild(left);
        addChild(right);
    }

    private AndNode() {
        super(28);
    }

    public void accept(QueryVisitor v) throws PhoenixException {
        v.visit(this);
    }

    /** The sum of the children's costs. */
    public int countLeaves() {
        int n = 0;
        for (QueryNode c : children) n += c.countLeaves();
        return n;
    }

    public ColumnMetadata2 getColumnMeta() {
        return null;
    }

    public QueryNode copy() {
        AndNode clone = new AndNode();
        copyChildrenTo(clone);
        return clone;
    }
}
