package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Field;

/** A column of the queried table used in a condition. */
public class PropertyExpression implements QueryExpression
{
    private final Field field;

    public PropertyExpression(Field field)
    {
        this.field = field;
    }

    public Field getField()
    {
        return field;
    }

    public ColumnMetadata getColumn()
    {
        return field;
    }

    public ColumnMetadata getColumnMetadata()
    {
        return field;
    }

    @Override
    public ColumnReference getColumnRef()
    {
        return new ColumnReference(field.getProperty());
    }

    @Override
    public int getKind()
    {
        return PROPERTY;
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
        visitor.visit(this);
    }
}
