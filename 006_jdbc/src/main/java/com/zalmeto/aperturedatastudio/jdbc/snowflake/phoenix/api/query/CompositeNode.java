/*
 * Holds a flat list of kind-28 nodes, the form QueryNode.combineAnd builds when it joins two
 * conditions; adding a kind-28 node splices in its items rather than nesting it. It has no single
 * column, and copy deep-copies every item into a fresh node.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

public class CompositeNode extends ListNode
{
    static String footprint = "$Revision$";

    public CompositeNode(QueryNode left, QueryNode right)
    {
        super(28);
        addItem(left);
        addItem(right);
    }

    private CompositeNode()
    {
        super(28);
    }

    @Override
    public void accept(QueryVisitor visitor)
            throws SqlException
    {
        visitor.accept(this);
    }

    @Override
    public int getWidth()
    {
        // Width is the sum of the items' widths: items of widths 1, 2 and 1 give 4, and an empty
        // list gives 0.
        int cnt = 0;
        for (int i = 0; i < this.items.size(); i++)
        {
            QueryNode node = this.items.get(i);
            cnt += node.getWidth();
        }
        return cnt;
    }

    @Override
    public Column getColumn()
    {
        return null;
    }

    @Override
    public QueryNode copy()
    {
        CompositeNode expr = new CompositeNode();
        copyItemsTo(expr);
        return expr;
    }

    @Override
    public Object clone()
            throws CloneNotSupportedException
    {
        return copy();
    }
}
