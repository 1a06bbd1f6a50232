package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query;

/** Visits each kind of expression. */
public abstract class ExpressionVisitor {
    public abstract void visit(AndExpression expression);

    public abstract void visit(OrExpression expression);

    public abstract void visit(ComparisonExpression expression);

    public abstract void visit(InExpression expression);

    public abstract void visit(IsNullExpression expression);

    public abstract void visit(IsNotNullExpression expression);

    public abstract void visit(NotExpression expression);

    public abstract void visit(ReferenceExpression expression);

    public abstract void visit(FieldExpression expression);

    public abstract void visit(AggregateExpression expression);
}
