package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** Callback with a visit method for each kind of condition a request builder maps. */
public abstract class QueryVisitor
{
    public abstract void visit(ListQuery list);

    public abstract void visit(Precedence precedence);

    public abstract void visit(ColumnFilter filter);

    public abstract void visit(InFilter filter);

    public abstract void visit(SetPrecedence precedence);

    public abstract void visit(IntersectPrecedence precedence);

    public abstract void visit(MinusPrecedence precedence);

    public abstract void visit(MaxusPrecedence precedence);

    public abstract void visit(IsFilter filter);

    public abstract void visit(IntentionallyEmptyFilter filter);
}
