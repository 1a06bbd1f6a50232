package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query;

/** An aggregate function over a column. */
public class AggregateExpression implements Expression {
    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }
}
