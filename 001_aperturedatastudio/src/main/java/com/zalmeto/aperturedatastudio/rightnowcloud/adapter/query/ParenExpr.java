/*
 * Wraps an operand as a parenthesised group of type TYPE_PAREN; width and column metadata pass
 * through from the operand, and MetadataVisitor descends into it.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

public class ParenExpr extends WrapperExpr {
    static String revision = "$Revision$";

    public ParenExpr(QueryExpr operand) {
        super(TYPE_PAREN, operand);
    }

    @Override
    public boolean isTerminal() {
        return false;
    }

    @Override
    public void accept(ExprVisitor visitor) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        visitor.visitParen(this);
    }

    @Override
    public QueryExpr clone() {
        return new ParenExpr(getOperand().clone());
    }
}
