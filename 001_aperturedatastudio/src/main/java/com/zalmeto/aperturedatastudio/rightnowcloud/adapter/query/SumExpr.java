/*
 * List expression of type TYPE_SUM, the kind QueryExpr.combineSum builds and QueryTable keeps as
 * its filter; nested SumExpr operands are flattened into one list by ExprList.addItem, and it
 * reports no column metadata.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

public class SumExpr extends ExprList {
    static String revision = "$Revision$";

    public SumExpr(QueryExpr left, QueryExpr right) {
        super(TYPE_SUM);
        addItem(left);
        addItem(right);
    }

    private SumExpr() {
        super(TYPE_SUM);
    }

    @Override
    public void accept(ExprVisitor visitor) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        visitor.visitSum(this);
    }

    @Override
    public int getWidth() {
        // The width is the sum of the operand widths: a column (1), an array parameter (20) and a
        // TYPE_PARAM parameter (100) give 121. An empty list gives 0.
        int width = 0;
        for (int i = 0; i < items.size(); i++) {
            QueryExpr arg = items.get(i);
            width += arg.getWidth();
        }
        return width;
    }

    @Override
    public com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column getColumnMeta() {
        return null;
    }

    @Override
    public QueryExpr clone() {
        // The private constructor gives an empty list, and copyItemsTo fills it with clones of
        // each operand.
        SumExpr clone = new SumExpr();
        copyItemsTo(clone);
        return clone;
    }
}
