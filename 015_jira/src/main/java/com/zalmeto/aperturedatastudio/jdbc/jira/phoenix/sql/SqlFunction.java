package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.parser.ParseNode;

/** A function call of an expression, with its operands. */
public class SqlFunction extends ParseNode
{
    private final String name;
    private final ParseNode[] operands;

    public SqlFunction(String name, ParseNode... operands)
    {
        super(FUNCTION);
        this.name = name;
        this.operands = operands.clone();
    }

    public String getName()
    {
        return name;
    }

    public ParseNode[] getOperands()
    {
        return operands.clone();
    }
}
