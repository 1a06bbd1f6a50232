/*
 * Wraps an operand to mark it distinct; getType reports TYPE_SORT, the same code as SortExpr, and
 * visitors tell the two apart through visitDistinct.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

public class DistinctExpr extends WrapperExpr {
    static String revision = "$Revision$";

    public DistinctExpr(QueryExpr operand) {
        super(QueryExpr.TYPE_SORT, operand);
    }

    @Override
    public int getWidth() {
        // Fixed width of 50, replacing the operand's width.
        return 50;
    }

    @Override
    public void accept(ExprVisitor visitor) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        visitor.visitDistinct(this);
    }

    @Override
    public QueryExpr clone() {
        return new DistinctExpr(getOperand().clone());
    }
}
