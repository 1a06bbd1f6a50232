/*
 * Pairs a metadata node with its nesting depth for later registration, comparing entries only by
 * the node's column-meta path.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

class PendingNode {

    final int depth;
    final MetaNode node;

    PendingNode(int depth, MetaNode node) {
        this.depth = depth;
        this.node = node;
    }

    /**
     * Depth is ignored, so a set keeps the first entry added for each path.
     */
    @Override
    public int hashCode() {
        return node.getColumnMeta().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PendingNode))
            return false;
        PendingNode mt = (PendingNode) obj;
        return node.getColumnMeta().equals(mt.node.getColumnMeta());
    }
}
