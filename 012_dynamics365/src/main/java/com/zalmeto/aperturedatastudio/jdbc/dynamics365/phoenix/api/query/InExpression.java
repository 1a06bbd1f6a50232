package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Field;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.ValueType;

/** column IN (values). */
public class InExpression implements QueryExpression
{
    private final PropertyExpression left;
    private final ParameterSource values;

    public InExpression(PropertyExpression left, ParameterSource values)
    {
        this.left = left;
        this.values = values;
    }

    public QueryExpression getOperand()
    {
        return left;
    }

    public QueryExpression getExpression()
    {
        return left;
    }

    public Field getField()
    {
        return left.getField();
    }

    /** The values of the list; the type, when a ValueType, is the type wanted. */
    public Object[] getValues(Object context, Object type)
    {
        return type instanceof ValueType ? values.getValues(null, (ValueType) type) : values.getValues(null);
    }

    @Override
    public ColumnReference getColumnRef()
    {
        return left.getColumnRef();
    }

    @Override
    public int getKind()
    {
        return IN;
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
        visitor.visit(this);
    }
}
