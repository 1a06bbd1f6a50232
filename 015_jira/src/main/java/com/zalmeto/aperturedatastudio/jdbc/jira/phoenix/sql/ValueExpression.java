package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.Session;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.parser.ParseNode;

/** A value of an expression with its SQL type (java.sql.Types). */
public class ValueExpression extends ParseNode
{
    private final Object value;
    private final int valueType;

    public ValueExpression(Object value, int valueType)
    {
        super(LITERAL);
        this.value = value;
        this.valueType = valueType;
    }

    /** The value; it does not depend on the session. */
    public Object evaluate(Session session)
    {
        return value;
    }

    public int getValueType()
    {
        return valueType;
    }
}
