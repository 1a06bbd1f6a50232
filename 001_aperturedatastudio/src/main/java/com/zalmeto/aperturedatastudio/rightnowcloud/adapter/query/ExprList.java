/*
 * Base for expressions that hold an ordered list of operands, as SumExpr and MinExpr do; adding an
 * item of the list's own type splices in that item's operands instead of nesting it, so each list
 * stays one level deep.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

import java.util.ArrayList;

public abstract class ExprList extends QueryExpr {
    static String revision = "$Revision$";
    protected ArrayList<QueryExpr> items = new ArrayList<QueryExpr>();

    protected ExprList(int type) {
        super(type);
    }

    /**
     * The item must not be null, since getType is called on it. Example: adding a SumExpr holding
     * [a, b] to a SumExpr holding [c] gives [c, a, b], not [c, [a, b]]; the operand objects
     * themselves are shared, not copied.
     */
    public void addItem(QueryExpr item) {
        if (item.getType() == type) {
            ExprList list = (ExprList) item;
            for (int i = 0; i < list.itemCount(); i++)
                items.add(list.getItem(i));
        }
        else
            items.add(item);
    }

    public int itemCount() {
        return items.size();
    }

    public QueryExpr getItem(int index) {
        return items.get(index);
    }

    @Override
    public boolean isTerminal() {
        return false;
    }

    /**
     * Each item is cloned before it goes through addItem, so the target list shares no operand
     * objects with this one.
     */
    protected void copyItemsTo(ExprList list) {
        int count = items.size();
        for (int i = 0; i < count; i++)
            list.addItem(items.get(i).clone());
    }
}
