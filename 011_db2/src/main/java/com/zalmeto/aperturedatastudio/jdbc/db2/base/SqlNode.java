/*
 * Node of a first-child/next-sibling tree: each node holds a type code, an optional text value and
 * links to its parent, first child and next sibling, and a node's children are reached by
 * following nextSibling from firstChild. addChild and appendSibling set parent links on the nodes
 * they attach, setFirstChild sets one on its child, and setNextSibling links only. replaceNode
 * splices one node in place of a run of siblings.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

/**
 * Simple SQL tree nodes.
 */
public class SqlNode {
    static private final String revision = "$Revision$";

    /**
     * Type codes compared against node.type; the shown code tests them only for equality, never by
     * numeric order.
     */
    static final int KIND_8192 = 8192;
    static final int KIND_8193 = 8193;
    static final int KIND_8194 = 8194;
    static final int KIND_8196 = 8196;
    static final int KIND_8200 = 8200;
    static final int KIND_8208 = 8208;
    static final int KIND_8209 = 8209;
    static final int KIND_8210 = 8210;
    static final int KIND_8212 = 8212;
    static final int KIND_8213 = 8213;
    static final int KIND_8214 = 8214;

    static final int TOKEN_1001 = 1001;
    static final int TOKEN_1002 = 1002;
    static final int FROM_MARKER = 1003;
    static final int TOKEN_1004 = 1004;
    static final int TOKEN_1005 = 1005;
    static final int TOKEN_1006 = 1006;
    static final int SUBQUERY = 1007;
    static final int TOKEN_1008 = 1008;
    static final int WHERE_MARKER = 1009;
    static final int TOKEN_1010 = 1010;

    static final int TOKEN_1011 = 1011;
    static final int TOKEN_1012 = 1012;
    static final int TOKEN_1013 = 1013;
    static final int TOKEN_1014 = 1014;
    static final int SELECT_MARKER = 1015;
    static final int SPACE = 1016;
    static final int COLUMN_REF = 1018;
    static final int COMMA = 1019;
    static final int PAREN = 1020;
    static final int TOKEN_1021 = 1021;
    static final int LITERAL = 1022;
    static final int TOKEN_1023 = 1023;
    static final int TOKEN_1024 = 1024;

    static final int TOKEN_1035 = 1035;
    static final int TOKEN_1036 = 1036;
    static final int TOKEN_1037 = 1037;
    static final int TOKEN_1038 = 1038;
    static final int TOKEN_1039 = 1039;
    static final int TOKEN_1040 = 1040;
    static final int TOKEN_1041 = 1041;
    static final int KEYWORD_STOP = 1042;
    static final int EQUALS = 1043;
    static final int BETWEEN = 1044;
    static final int IN_PREDICATE = 1045;
    static final int LIKE_PREDICATE = 1046;
    static final int COLUMN_NAME = 1047;

    static final int TOKEN_1048 = 1048;
    static final int TOKEN_1049 = 1049;
    static final int TOKEN_1050 = 1050;

    int type;

    /**
     * SqlTextBuilder emits a node's value only when it is non-null, so a node without a value adds
     * no text.
     */
    String value;

    SqlNode parent;

    SqlNode nextSibling;

    SqlNode firstChild;

    SqlNode(int ntype) {
        type = ntype;
    }

    SqlNode(int ntype, String value) {
        type = ntype;
        this.value = value;
    }

    public void setParent(SqlNode p) {
        parent = p;
    }

    public SqlNode getParent() {
        return parent;
    }

    /**
     * A null argument is ignored; otherwise w goes to the end of the child list, which is found by
     * walking every existing sibling.
     */
    public void addChild(SqlNode w) {
        if (w != null) {
            w.parent = this;

            if (firstChild == null)
                firstChild = w;
            else {
                SqlNode ww = firstChild;

                // skip to last sib
                while (ww.nextSibling != null)
                    ww = ww.nextSibling;

                ww.nextSibling = w;
            }

            //
            // A little bit of defense in case someone
            // appends a sibling list to a child.
            while (w.nextSibling != null) {
                // If w already heads a chain of siblings, each node of that chain gets this node
                // as parent, so the whole chain becomes children.
                w.nextSibling.parent = this;
                w = w.nextSibling;
            }
        }
    }

    public void setNextSibling(SqlNode w) {
        nextSibling = w;
    }

    /**
     * w goes after the last node of this chain and takes this node's parent; nodes already chained
     * after w keep their own parent links.
     */
    public void appendSibling(SqlNode w) {
        if (w != null) {
            SqlNode ww = this;

            while (ww.nextSibling != null)
                ww = ww.nextSibling;

            ww.nextSibling = w;
            w.parent = this.parent;
        }
    }

    public SqlNode getFirstChild() {
        return firstChild;
    }

    public SqlNode getNextSibling() {
        return nextSibling;
    }

    /**
     * Returns the left sibling, the parent when this is the first child, or null for a node
     * without a parent. Precondition: this node is in its parent's child chain.
     */
    public SqlNode getPreviousSibling() {
        SqlNode left_sib = null;

        if (parent != null) {
            SqlNode sib = parent.firstChild;

            while (sib != this) {
                left_sib = sib;
                sib = sib.nextSibling;
            }

            if (left_sib == null)
                // no left sibling, so return the parent
                left_sib = parent;
        }

        return left_sib;
    }

    /**
     * Only firstChild and each former child's parent link are cleared; the links between former
     * siblings stay in place.
     */
    public void removeChildren() {
        if (firstChild != null) {
            SqlNode ix = firstChild;

            firstChild = null;

            while (ix != null) {
                ix.parent = null;
                ix = ix.nextSibling;
            }
        }
    }

    /**
     * The child must not be null; any siblings already chained after the old first child are
     * dropped from this list.
     */
    public void setFirstChild(SqlNode child) {
        firstChild = child;
        firstChild.parent = this;
    }

    /**
     * Works on node_to_replace's parent, not on this node. bless takes the place of the run from
     * node_to_replace through the first sibling that reachesStop accepts, and it is linked to
     * whatever followed that run. Example: children A B C D, replacing B through C with X, give A
     * X D.
     */
    public void replaceNode(SqlNode node_to_replace, SqlNode node_to_end, 
                            SqlNode bless, BaseExceptions exceptions) 
                     throws SQLException {
        SqlNode pt = node_to_replace.getParent();

        if (pt.firstChild == node_to_replace) {
            pt.firstChild = bless;
            bless.parent = pt;
        }
        else {
            SqlNode sib = pt.firstChild;

            while (sib.nextSibling != node_to_replace)
                sib = sib.nextSibling;

            sib.nextSibling = bless;
            bless.parent = sib.parent;
        }

        SqlNode blud = node_to_replace;

        // The stop node must be found along the chain, since the loop does not test for the end.
        while (!reachesStop(blud, node_to_end, exceptions))
            blud = blud.nextSibling;

        // Any sibling chain that bless already had is overwritten here.
        bless.nextSibling = blud.nextSibling;
    }

    /**
     * True when tree is node_to_end itself; otherwise the answer comes from NodeMatcher.matches.
     */
    private boolean reachesStop(SqlNode tree, SqlNode node_to_end, 
                                BaseExceptions exceptions) 
                         throws SQLException {
        boolean stop = false;

        if (tree == node_to_end)
            stop = true;
        else {
            NodeMatcher nm = new NodeMatcher();

            stop = nm.matches(tree, node_to_end, exceptions);
        }

        return stop;
    }
}
