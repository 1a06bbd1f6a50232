/*
 * Renders any cell value as text through its own appendTo, with no type checks, reports or
 * logging; convert delegates to toText on the single shared instance.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;

public class StringConverter extends Converter {
    public static final StringConverter INSTANCE = new StringConverter();

    private StringConverter() {
    }

    public static StringConverter getInstance() {
        return INSTANCE;
    }

    public String toText(AbstractPhoenixSession context, Column metadata, DataValue value, long row, int column) {
        // Passes false to appendTo, whereas the sibling converters pass true when they render a
        // value only for an unsupported-conversion report.
        return value.appendTo(new StringBuilder(), false).toString();
    }

    @Override
    public Object convert(AbstractPhoenixSession context, Column metadata, DataValue value, long row, int column) {
        return this.toText(context, metadata, value, row, column);
    }
}
