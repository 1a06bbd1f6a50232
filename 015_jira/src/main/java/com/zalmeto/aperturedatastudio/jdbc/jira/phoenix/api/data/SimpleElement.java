package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;

/** A scalar value: text, a boolean or a number. */
public class SimpleElement extends DataElement
{
    private final DataType dataType;
    private final Object value;

    public SimpleElement(String name, DataType dataType, Object value)
    {
        super(name);
        this.dataType = dataType;
        this.value = value;
    }

    @Override
    public DataType getDataType()
    {
        return dataType;
    }

    public Object getValue()
    {
        return value;
    }

    /** Numbers and booleans as they are, null as null, anything else as a string. */
    @Override
    public void appendJson(StringBuilder sb)
    {
        if (value == null)
            sb.append("null");
        else if (value instanceof Number || value instanceof Boolean)
            sb.append(value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).toPlainString() : value.toString());
        else
            appendString(sb, value.toString());
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
