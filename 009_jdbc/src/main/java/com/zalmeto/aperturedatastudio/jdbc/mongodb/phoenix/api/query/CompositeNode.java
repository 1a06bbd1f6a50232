package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import java.util.ArrayList;

/**
 * A node over a list of child nodes; a child of the node's own type is flattened into the list.
 */
public abstract class CompositeNode extends QueryNode {

    protected ArrayList<QueryNode> children = new ArrayList<QueryNode>();

    protected CompositeNode(int type) {
        super(type);
    }

    public void addChild(QueryNode node) {
        if (node.nodeType == nodeType) {
            CompositeNode c = (CompositeNode) node;
            children.addAll(c.children);
        } else {
            children.add(node);
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public QueryNode getChild(int i) {
        return children.get(i);
    }

    public boolean isAggregate() {
        for (QueryNode c : children) {
            if (c.isAggregate()) return true;
        }
        return false;
    }

    /** Adds a copy of each child to target. */
    protected void copyChildrenTo(CompositeNode target) {
        for (QueryNode c : children) {
            target.addChild(c.copy());
        }
    }
}
