/*
 * Converts any cell value into a binary value by having the session encode it into a fresh byte
 * builder, with no type checks, reports or logging. One shared instance is exposed both as a
 * public field and through getInstance.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryValue;

public class RawConverter extends Converter {
    public static final RawConverter INSTANCE = new RawConverter();

    private RawConverter() {
    }

    public static RawConverter getInstance() {
        return INSTANCE;
    }

    public BinaryValue toRaw(AbstractPhoenixSession context, Column metadata, DataValue value, long row, int column) {
        // A new ByteBuilder is made per call, so no buffer is shared between conversions.
        return context.createRaw(new ByteBuilder(), value, false).toBinaryValue();
    }

    @Override
    public Object convert(AbstractPhoenixSession context, Column metadata, DataValue value, long row, int column) {
        return this.toRaw(context, metadata, value, row, column);
    }
}
