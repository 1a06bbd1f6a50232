package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;

/**
 * Converter of the complex types (rows, lists, maps and the like): the value tree is the column's
 * value and is kept as it is.
 */
public class ComplexConverter extends Converter {
    private static final ComplexConverter INSTANCE = new ComplexConverter();

    private ComplexConverter() {
    }

    public static ComplexConverter getInstance() {
        return INSTANCE;
    }

    @Override
    public Object convert(AbstractPhoenixSession session, Column column, DataValue value, long precision, int scale) {
        return value;
    }
}
