package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

/** Walks a condition tree; each expression calls back the visit of its own kind. */
public abstract class QueryVisitor
{
    public abstract void visit(AndExpression expression);

    public abstract void visit(OrExpression expression);

    public abstract void visit(CompareExpression expression);

    public abstract void visit(InExpression expression);

    public abstract void visit(IsNullExpression expression);

    public abstract void visit(IsNotNullExpression expression);

    public abstract void visit(NotExpression expression);

    public abstract void visit(ReferenceExpression expression);

    public abstract void visit(PropertyExpression expression);

    public abstract void visit(AggregateExpression expression);
}
