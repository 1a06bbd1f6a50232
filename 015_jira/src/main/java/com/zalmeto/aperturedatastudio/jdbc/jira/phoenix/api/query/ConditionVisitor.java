package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** Callback with a visit method for each kind of condition a query language builder translates. */
public abstract class ConditionVisitor
{
    public abstract void visitAnd(AndCondition condition);

    public abstract void visitOr(OrCondition condition);

    public abstract void visitComparison(ComparisonCondition condition);

    public abstract void visitIn(InCondition condition);

    public abstract void visitEmpty(EmptyCondition condition);

    public abstract void visitIsNull(IsNullCondition condition);

    public abstract void visitIsNotNull(IsNotNullCondition condition);

    public abstract void visitNot(NotCondition condition);

    public abstract void visitFunction(FunctionCondition condition);

    public abstract void visitBoolean(BooleanCondition condition);
}
