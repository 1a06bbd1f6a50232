package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Row;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.ValueType;

/** Where the value (or values) of a condition come from: literals or statement parameters. */
public interface ParameterSource
{
    Object getValue(Row row, ValueType type);

    Object getValue(Row row);

    ValueType getValueType();

    Object[] getValues(Row row, ValueType type);

    Object[] getValues(Row row);

    boolean isParameterReference(int paramRef);
}
