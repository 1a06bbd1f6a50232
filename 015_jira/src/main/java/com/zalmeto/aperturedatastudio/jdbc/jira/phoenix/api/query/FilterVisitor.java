package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** Callback with a visit method for each kind of filter a query parameter collector reads. */
public abstract class FilterVisitor
{
    public abstract void visitAnd(AndFilter filter);

    public abstract void visitOr(OrFilter filter);

    public abstract void visitComparison(ColumnFilter filter);

    public abstract void visitIn(InFilter filter);

    public abstract void visitBooleanColumn(BooleanColumnFilter filter);

    public abstract void visitUnsupported(IsNullFilter filter);

    public abstract void visitUnsupported(LikeFilter filter);

    public abstract void visitUnsupported(SubqueryFilter filter);

    public abstract void visitUnsupported(BetweenFilter filter);

    public abstract void visitUnsupported(NotFilter filter);
}
