/*
 * List expression of type TYPE_MIN built from two or more operands, with nested MinExpr operands
 * flattened into one list by ExprList.addItem; it reports no column metadata.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

public class MinExpr extends ExprList {
    static String revision = "$Revision$";

    public MinExpr(QueryExpr left, QueryExpr right) {
        super(QueryExpr.TYPE_MIN);
        addItem(left);
        addItem(right);
    }

    private MinExpr() {
        super(QueryExpr.TYPE_MIN);
    }

    @Override
    public void accept(ExprVisitor visitor) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        visitor.visitMin(this);
    }

    @Override
    public int getWidth() {
        // The width is the smallest operand width divided by the operand count: widths 20 and 100
        // give min 20, then 20 / 2 = 10, and widths 1 and 1 give 1 / 2 = 0 by integer division. An
        // empty list yields 0 and skips the division, so it never divides by zero; the loop checks
        // item 0 a second time, which does not change the minimum.
        int width = items.isEmpty() ? 0 : items.get(0).getWidth();
        for (int i = 0; i < items.size(); i++) {
            QueryExpr arg = items.get(i);
            width = Math.min(width, arg.getWidth());
        }
        if (width != 0)
            width /= items.size();
        return width;
    }

    @Override
    public com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column getColumnMeta() {
        return null;
    }

    @Override
    public QueryExpr clone() {
        // The private no-argument constructor gives an empty list for copyItemsTo to fill.
        MinExpr clone = new MinExpr();
        copyItemsTo(clone);
        return clone;
    }
}
