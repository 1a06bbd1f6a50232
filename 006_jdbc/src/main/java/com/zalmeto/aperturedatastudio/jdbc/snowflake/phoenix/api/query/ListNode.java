/*
 * Base for expression nodes that hold an ordered list of sub-nodes. addItem keeps the list flat,
 * and copyItemsTo gives subclasses a deep copy of the list for their copy methods.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import java.util.ArrayList;

public abstract class ListNode extends QueryNode
{
    static String footprint = "$Revision$";

    protected ArrayList<QueryNode> items = new ArrayList();

    protected ListNode(int kind)
    {
        super(kind);
    }

    public void addItem(QueryNode node)
    {
        // A node of this node's own kind is spliced in item by item rather than nested, so adding
        // a two-item list to a one-item list of the same kind leaves three items.
        if (node.getKind() == this.kind)
        {
            ListNode cn = (ListNode) node;
            for (int i = 0; i < cn.getItemCount(); i++)
            {
                this.items.add(cn.getItem(i));
            }
        }
        else
        {
            this.items.add(node);
        }
    }

    public int getItemCount()
    {
        return this.items.size();
    }

    public QueryNode getItem(int n)
    {
        return this.items.get(n);
    }

    @Override
    public boolean isComposite()
    {
        return false;
    }

    protected void copyItemsTo(ListNode target)
    {
        int numItems = this.items.size();
        for (int i = 0; i < numItems; i++)
        {
            QueryNode sub = this.items.get(i);
            // Each item is copied before it is added through addItem, so the target gets copies
            // rather than this list's own sub-nodes.
            QueryNode subCopy = sub.copy();
            target.addItem(subCopy);
        }
    }
}
