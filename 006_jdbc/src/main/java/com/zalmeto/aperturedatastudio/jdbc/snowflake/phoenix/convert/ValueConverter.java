package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;

/**
 * Converts a value read from the service to the Java value of a column type.
 *
 * @param <T> the converted value's type
 */
public interface ValueConverter<T> {

    /**
     * @param precision the target's precision or length (0 when it has none)
     * @param scale the target's scale
     */
    T convert(AbstractPhoenixSession session, Column column, DataValue value, long precision, int scale);
}
