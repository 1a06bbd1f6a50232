package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.parser;

/** A node of a parsed SQL expression; its type tells which kind (1 a literal, 40 a function). */
public abstract class ParseNode
{
    public static final int LITERAL = 1;
    public static final int FUNCTION = 40;

    private final int type;

    protected ParseNode(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }
}
