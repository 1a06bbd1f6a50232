package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.Session;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.parser.ParseNode;

import java.sql.Types;

/** A character literal of an expression. */
public class TextLiteral extends ParseNode
{
    private final String text;

    public TextLiteral(String text)
    {
        super(LITERAL);
        this.text = text;
    }

    /** The literal's text; it does not depend on the session. */
    public Object evaluate(Session session)
    {
        return text;
    }

    /** The SQL type of the literal: VARCHAR. */
    public int getLiteralType()
    {
        return Types.VARCHAR;
    }
}
