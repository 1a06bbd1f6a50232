package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

import java.util.ArrayList;
import java.util.List;

/** An expression over a list of operands (terms). */
public abstract class CompositeExpression implements QueryExpression
{
    private final List<QueryExpression> operands = new ArrayList<>();

    protected CompositeExpression(QueryExpression first, QueryExpression second)
    {
        operands.add(first);
        operands.add(second);
    }

    public void addOperand(QueryExpression operand)
    {
        operands.add(operand);
    }

    public int getOperandCount()
    {
        return operands.size();
    }

    public QueryExpression getOperand(int index)
    {
        return operands.get(index);
    }

    public QueryExpression getOperandAt(int index)
    {
        return operands.get(index);
    }

    public int getTermCount()
    {
        return operands.size();
    }

    public QueryExpression getTerm(int index)
    {
        return operands.get(index);
    }
}
