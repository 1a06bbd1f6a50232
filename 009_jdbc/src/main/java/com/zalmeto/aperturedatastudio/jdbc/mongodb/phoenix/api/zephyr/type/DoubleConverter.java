/*
 * Converts floating-point field values: text from the service becomes a Double, and a Double
 * becomes native, query or display text. Text that cannot be parsed yields null when the field or
 * its native type allows errors to be ignored, and raises a field syntax error otherwise. Query
 * text depends on the native type's formatting mode. Exact and literal modes write the number
 * without an exponent and name the special values. The Object-typed overrides cast and delegate to
 * the typed methods.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ValueFormatter;

import java.math.BigDecimal;

public class DoubleConverter extends AbstractTypeConverter {
    public static final DoubleConverter INSTANCE = new DoubleConverter();

    public Double parseDouble(Object nativeValue, NativeMetaField field, RestSession session) {
        try {
            // Double.parseDouble accepts surrounding whitespace and forms such as "NaN",
            // "Infinity" and "1e3".
            return Double.parseDouble((String) nativeValue);
        } catch (NumberFormatException e) {
            if (field.canIgnoreError() || field.getNativeType().isErrorIgnorable()) {
                return null;
            } else {
                // The error is raised with a null value argument, so only the cause describes the
                // bad text.
                throw ExceptionFactory.fieldSyntaxError(session, field, e, null);
            }
        }
    }

    public String toNativeString(Double value, NativeMetaField field, RestSession session) {
        return Double.toString(toDouble(value, field, session));
    }

    public String toQueryString(Double value, NativeMetaField field, RestSession session) {
        if ((field.getNativeType().getFormatting() == BaseColumnType.EXACT_FORMAT)
                || (field.getNativeType().getFormatting() == BaseColumnType.LITERAL_FORMAT)) {
            // Special values are named rather than formatted because BigDecimal cannot hold NaN or
            // infinity. Finite values pass through BigDecimal to drop the exponent. For example,
            // 1.0E10 prints as "1.0E10", becomes "10000000000", and exact format appends "d" to
            // give "10000000000d". Likewise 1.5E-4 becomes "0.00015".
            return value == null
                    ? "null"
                    : value.isNaN()
                    ? "NaN"
                    : value == Double.NEGATIVE_INFINITY
                    ? "-INF"
                    : value == Double.POSITIVE_INFINITY
                    ? "INF"
                    : new BigDecimal(value.toString()).toPlainString() +
                    ((field.getNativeType().getFormatting() == BaseColumnType.EXACT_FORMAT)
                            ? 'd' : "");
        }

        // Other formats keep Double.toString, which can use scientific notation such as "1.0E10".
        return value == null ? "null" : Double.toString(value.doubleValue());
    }

    public String toDisplayString(Double value, NativeMetaField field, RestSession session) {
        // Display text depends only on the value; the field and session are not consulted.
        return ValueFormatter.formatDouble(value);
    }

    @Override
    public Object convertToQuery(Object nativeValue, NativeMetaField field, RestSession session)
            throws PhoenixException {
        return toQueryString((Double) nativeValue, field, session);
    }

    @Override
    public Object convertToNative(Object nativeValue, NativeMetaField field, RestSession session)
            throws PhoenixException {
        return toNativeString((Double) nativeValue, field, session);
    }

    @Override
    public String toString(Object nativeValue, Object protocolField, Object session)
            throws PhoenixException {
        return toDisplayString((Double) nativeValue, (NativeMetaField) protocolField, (RestSession) session);
    }

    @Override
    public Object toQuery(Object nativeValue, Object protocolField, Object session)
            throws PhoenixException {
        return toQueryString((Double) nativeValue, (NativeMetaField) protocolField, (RestSession) session);
    }

    @Override
    public Object toNative(Object nativeValue, Object protocolField, Object session)
            throws PhoenixException {
        return toNativeString((Double) nativeValue, (NativeMetaField) protocolField, (RestSession) session);
    }

    @Override
    public Object toJava(Object nativeValue, Object protocolField, Object session)
            throws PhoenixException {
        return parseDouble(nativeValue, (NativeMetaField) protocolField, (RestSession) session);
    }
}
