package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueFormatter;

import java.math.BigDecimal;

/**
 * Float column values are carried in Java as Double: text is read at float precision and then widened.
 */
public class FloatConverter extends AbstractValueConverter<Double> {
    public static final FloatConverter INSTANCE = new FloatConverter();

    /**
     * Bad text gives null when the column or its type is lenient, and otherwise a syntax error
     * without the raw value.
     */
    @Override
    public Double parseLiteral(Object value, NativeColumn column, AbstractPhoenixSession session) throws PhoenixException {
        try {
            return (double) Float.parseFloat((String) value);
        } catch (NumberFormatException e) {
            if (column.isLenient() || column.getType().allowsInvalidValues()) {
                return null;
            }
            throw PhoenixErrorFactory.createFieldSyntaxError(session, column, e, null);
        }
    }

    /** The native text of the value. */
    @Override
    public Object toObject(Double value, NativeColumn column, AbstractPhoenixSession session) throws PhoenixException {
        return Double.toString(toDouble(value, column, session));
    }

    /**
     * Literal and suffixed formatting write special values as NaN, -INF and INF and finite values
     * without an exponent, the suffixed form followed by 'f'.
     */
    @Override
    public Object toDisplayString(Double value, NativeColumn column, AbstractPhoenixSession session) throws PhoenixException {
        String formatting = column.getType().getFormatting();
        if (formatting == AbstractColumnType.SUFFIXED_LITERAL || formatting == AbstractColumnType.LITERAL_FORMATTING) {
            return value == null ? "null"
                    : value.isNaN() ? "NaN"
                    : value == Double.NEGATIVE_INFINITY ? "-INF"
                    : value == Double.POSITIVE_INFINITY ? "INF"
                    : new BigDecimal(Float.toString(value.floatValue())).toPlainString() + (formatting == AbstractColumnType.SUFFIXED_LITERAL ? 'f' : "");
        }
        return value == null ? "null" : Float.toString(value.floatValue());
    }

    @Override
    public String toText(Double value, NativeColumn column, AbstractPhoenixSession session) throws PhoenixException {
        return ValueFormatter.format(value);
    }

    /** Accepts Float as well as Double and widens it without change. */
    @Override
    public double toDouble(Object value, NativeColumn column, AbstractPhoenixSession session) throws PhoenixException {
        if (value instanceof Float) {
            return ((Float) value).floatValue();
        }
        return (Double) value;
    }
}
