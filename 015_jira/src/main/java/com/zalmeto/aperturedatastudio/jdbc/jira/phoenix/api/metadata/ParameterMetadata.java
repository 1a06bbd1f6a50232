package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

import java.math.BigDecimal;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.RequestContext;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.TypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.util.ConversionUtils;

/**
 * A request parameter: its name and type, and the conversion of a value to that type.
 */
public interface ParameterMetadata
{
    String getName();

    TypeInfo getType();

    /** The value in the parameter's type; text is parsed, null stays null. */
    default Object convertValue(RequestContext request, Object value)
    {
        if (!(value instanceof String))
            return value;
        String s = ((String) value).trim();
        switch (getType().getDataType())
        {
            case Bit: case Boolean: return ConversionUtils.parseBoolean(s);
            case TinyInt: case SmallInt: case Integer: return java.lang.Integer.valueOf(s);
            case BigInt: return Long.valueOf(s);
            case Numeric: case Decimal: return new BigDecimal(s);
            case Real: return java.lang.Float.valueOf(s);
            case Float: case Double: return java.lang.Double.valueOf(s);
            default: return value;
        }
    }
}
