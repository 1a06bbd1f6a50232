package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;

import java.math.BigDecimal;

/** A value of a condition: a literal, or a parameter's value as the statement binds it. */
public class ValueNode extends QueryContext
{
    private Object value;

    public ValueNode(Object value)
    {
        super(VALUE);
        this.value = value;
    }

    /** Binds the value of a parameter. */
    public void bind(Object value)
    {
        this.value = value;
    }

    public Object getValue()
    {
        return value;
    }

    /** The value as the value type (a DataType) holds it: text, a number or a boolean; else as it is. */
    public Object getValue(Object valueType)
    {
        return convert(value, valueType);
    }

    /** v as the value type (a DataType) holds it: text, a number or a boolean; other types keep v as it is. */
    public static Object convert(Object v, Object valueType)
    {
        if (v == null || !(valueType instanceof DataType))
            return v;
        DataType t = (DataType) valueType;
        if (t.isBoolean())
            return v instanceof Boolean ? v : Boolean.valueOf(v.toString());
        switch (t.getTypeKind())
        {
            case VarChar:
                return v.toString();
            case TinyInt:
            case SmallInt:
            case Integer:
            case BigInt:
            case Numeric:
            case Decimal:
            case Real:
            case Float:
            case Double:
                return v instanceof Number ? v : new BigDecimal(v.toString().trim());
            default:
                return v;
        }
    }

    @Override
    public ColumnMetadata getColumnMetadata()
    {
        return null;
    }

    @Override
    public Column getColumn()
    {
        return null;
    }

    @Override
    public void accept(ConditionVisitor visitor)
    {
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
