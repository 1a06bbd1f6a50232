package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Row;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.ValueType;

/** Literal values written in a statement, for the tests: one for a comparison, several for IN. */
public class LiteralValues implements ParameterSource
{
    private final Object[] values;

    public LiteralValues(Object... values)
    {
        this.values = values;
    }

    @Override
    public Object getValue(Row row, ValueType type)
    {
        return getValue(row);
    }

    @Override
    public Object getValue(Row row)
    {
        return values.length == 0 ? null : values[0];
    }

    @Override
    public ValueType getValueType()
    {
        return null;
    }

    @Override
    public Object[] getValues(Row row, ValueType type)
    {
        return values;
    }

    @Override
    public Object[] getValues(Row row)
    {
        return values;
    }

    @Override
    public boolean isParameterReference(int paramRef)
    {
        return false;
    }
}
