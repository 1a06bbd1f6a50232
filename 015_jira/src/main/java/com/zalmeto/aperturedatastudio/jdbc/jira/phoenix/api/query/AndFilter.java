package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import java.util.List;

/** Conditions that all hold. */
public class AndFilter extends GroupQuery implements AndCondition, ListQuery
{
    public AndFilter(List<? extends QueryContext> children)
    {
        super(AND, children);
    }

    @Override
    public void accept(ConditionVisitor visitor)
    {
        visitor.visitAnd(this);
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
        visitor.visit((ListQuery) this);
    }

    @Override
    public void accept(FilterVisitor visitor)
    {
        visitor.visitAnd(this);
    }
}
