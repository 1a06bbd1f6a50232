package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;

/** A condition that is a function call, such as CONTAINS(column, value). */
public class FunctionFilter extends QueryContext implements FunctionCondition
{
    private final String functionName;
    private final QueryContext[] arguments;

    public FunctionFilter(String functionName, QueryContext... arguments)
    {
        super(FUNCTION);
        this.functionName = functionName;
        this.arguments = arguments.clone();
    }

    @Override
    public String getFunctionName()
    {
        return functionName;
    }

    public QueryContext[] getArguments()
    {
        return arguments.clone();
    }

    /** The column of the first argument that has one, or null. */
    @Override
    public ColumnMetadata getColumnMetadata()
    {
        for (QueryContext a : arguments)
            if (a.getColumnMetadata() != null)
                return a.getColumnMetadata();
        return null;
    }

    @Override
    public Column getColumn()
    {
        ColumnMetadata c = getColumnMetadata();
        return c == null ? null : c.getColumn();
    }

    @Override
    public void accept(ConditionVisitor visitor)
    {
        visitor.visitFunction(this);
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
    }

    @Override
    public void accept(FilterVisitor visitor)
    {
    }
}
