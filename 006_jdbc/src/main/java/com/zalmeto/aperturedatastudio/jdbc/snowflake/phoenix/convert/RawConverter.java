package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ApiContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.RawWriter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryValue;

/**
 * Turns any source value into a binary value and never reports an unsupported conversion.
 */
public class RawConverter extends BaseConverter {
    public static final RawConverter INSTANCE = new RawConverter();

    private RawConverter() {
    }

    public static RawConverter getInstance() {
        return INSTANCE;
    }

    public BinaryValue toRaw(ApiContext context, ColumnMetadata metadata, DataValue value, long row, int column) {
        // A new RawWriter is created on every call, so the shared instance keeps no writer between
        // calls.
        return context.createRaw(new RawWriter(), value, false).toBinaryValue();
    }

    @Override
    public Object convert(ApiContext context, ColumnMetadata metadata, DataValue value, long row, int column) {
        return this.toRaw(context, metadata, value, row, column);
    }
}
