package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql;

/** An operation a statement applies to a field: the function it calls. */
public class FieldOperation
{
    public final SqlFunction function;

    public FieldOperation(SqlFunction function)
    {
        this.function = function;
    }
}
