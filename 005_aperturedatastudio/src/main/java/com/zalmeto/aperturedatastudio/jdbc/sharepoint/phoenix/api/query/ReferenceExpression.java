package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query;

/** A reference to a column of another query. */
public class ReferenceExpression implements Expression {
    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }
}
