/*
 * Wraps an operand as a sort key of type TYPE_SORT with a fixed width of 50, whatever the
 * operand's width; MetadataVisitor wraps its operand in a MetadataRefExpr.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

public class SortExpr extends WrapperExpr {
    static String revision = "$Revision$";

    public SortExpr(QueryExpr operand) {
        super(QueryExpr.TYPE_SORT, operand);
    }

    @Override
    public int getWidth() {
        return 50;
    }

    @Override
    public void accept(ExprVisitor visitor) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        visitor.visitSort(this);
    }

    @Override
    public QueryExpr clone() {
        // Only the operand is cloned; the new node gets the same type and width.
        return new SortExpr(getOperand().clone());
    }
}
