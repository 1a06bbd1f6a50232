package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query;

/** A filter or value expression of a query. */
public interface Expression {
    void accept(ExpressionVisitor visitor);

    /** The column the expression is, for a field expression; other expressions have none. */
    default FieldExpression getColumn() {
        return null;
    }
}
