/*
 * Base of the expression tree: every node carries an integer kind set at construction and supplies
 * visiting, copying, width and column hooks. The static combineAnd and combineOr merge two
 * conditions into one flat list node: kind 28 (CompositeNode) for combineAnd, and kind 29
 * (CompositeQuery) for combineOr. Each reuses an existing list node of that kind when one side
 * already is one.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

/**
 * Defines the general structure of a node in an expression tree.
 */
public abstract class QueryNode
{
    static String footprint = "$Revision$";

    public static final int KIND_20 = 20;
    public static final int KIND_21 = 21;
    public static final int KIND_22 = 22;
    public static final int KIND_23 = 23;
    public static final int KIND_24 = 24;
    public static final int KIND_25 = 25;
    public static final int KIND_26 = 26;

    public static final int KIND_27 = 27;
    public static final int KIND_28 = 28;
    public static final int KIND_29 = 29;
    public static final int KIND_30 = 30;
    public static final int KIND_31 = 31;
    public static final int KIND_32 = 32;
    public static final int KIND_33 = 33;
    public static final int KIND_34 = 34;
    public static final int KIND_35 = 35;
    public static final int KIND_36 = 36;
    /**
     * Set by the constructor; ListNode.addItem compares it to decide whether to splice a node's
     * items.
     */
    protected int kind;

    protected QueryNode(int kind)
    {
        this.kind = kind;
    }

    public int getKind()
    {
        return this.kind;
    }

    public abstract void accept(QueryVisitor paramQueryVisitor)
            throws SqlException;

    public abstract Column getColumn();

    public abstract QueryNode copy();

    public abstract boolean isComposite();

    public abstract int getWidth();

    public static QueryNode combineAnd(QueryNode left, QueryNode right)
    {
        QueryNode result = null;
        // A null side means no condition, so the other side is returned as is, and two nulls give
        // null.
        if (left == null)
        {
            result = right == null ? null : right;
            return result;
        }
        if (right == null)
        {
            result = left;
            return result;
        }
        // Kinds are compared before the casts, so any kind-28 node must be a CompositeNode. A
        // kind-28 left side is changed in place and returned: combineAnd(a, b) gives a new
        // CompositeNode [a, b], and combining that result with c appends c to the same object.
        if (left.getKind() == 28)
        {
            CompositeNode comp = (CompositeNode) left;
            if (right.getKind() == 28)
            {
                CompositeNode rcomp = (CompositeNode) right;
                // addItem would splice a kind-28 node on its own; this loop does the same thing
                // step by step.
                for (int i = 0; i < rcomp.getItemCount(); i++)
                {
                    comp.addItem(rcomp.getItem(i));
                }
            }
            else
            {
                comp.addItem(right);
            }
            result = comp;
        }
        else if (right.getKind() == 28)
        {
            CompositeNode comp = (CompositeNode) right;
            boolean found = false;
            for (QueryNode qn : comp.items)
            {
                // Left is dropped when an item already subsumes it. The base subsumes returns
                // false, so only nodes that override it can cause a skip.
                if (qn.subsumes(left))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                comp.addItem(left);
            }
            result = comp;
        }
        else
        {
            result = new CompositeNode(left, right);
        }
        return result;
    }

    public static QueryNode combineOr(QueryNode left, QueryNode right)
    {
        QueryNode result = null;
        if (left == null)
        {
            result = right == null ? null : right;
            return result;
        }
        if (right == null)
        {
            result = left;
            return result;
        }
        // Follows the same shape as combineAnd, using kind 29 and CompositeQuery, but with no
        // subsumes check, so left is added to a right-hand list unconditionally.
        if (left.getKind() == 29)
        {
            CompositeQuery comp = (CompositeQuery) left;
            if (right.getKind() == 29)
            {
                CompositeQuery rcomp = (CompositeQuery) right;
                for (int i = 0; i < rcomp.getItemCount(); i++)
                {
                    comp.addItem(rcomp.getItem(i));
                }
            }
            else
            {
                comp.addItem(right);
            }
            result = comp;
        }
        else if (right.getKind() == 29)
        {
            CompositeQuery comp = (CompositeQuery) right;
            comp.addItem(left);
            result = comp;
        }
        else
        {
            result = new CompositeQuery(left, right);
        }
        return result;
    }

    /**
     * Package-private hook used by combineAnd; it returns false here.
     */
    boolean subsumes(QueryNode node)
    {
        return false;
    }

    public boolean matches(AbstractPhoenixAdapter adapter)
    {
        return false;
    }

    @Override
    public Object clone()
            throws CloneNotSupportedException
    {
        // Returns copy() instead of calling Object.clone, so nodes need not implement Cloneable.
        return copy();
    }
}
