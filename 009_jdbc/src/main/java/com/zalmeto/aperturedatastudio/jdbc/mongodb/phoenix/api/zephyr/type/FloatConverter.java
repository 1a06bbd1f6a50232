/*
 * Handles single-precision field values while carrying them as Double. Text is parsed at float
 * precision and widened, and outgoing values are narrowed back to float for query text. Error
 * handling matches the double converter: null when errors are ignorable, a field syntax error
 * otherwise. Because widening keeps the float's binary value, native text and query text can
 * differ for the same number. The Object-typed overrides cast and delegate to the typed methods.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ValueFormatter;

import java.math.BigDecimal;

public class FloatConverter extends AbstractTypeConverter {
    public static final FloatConverter INSTANCE = new FloatConverter();

    public Double parseFloat(Object nativeValue, NativeMetaField field, RestSession session) {
        try {
            // Parsing as a float first rounds to single precision. For example, "0.1" becomes
            // 0.1f, which widens to 0.10000000149011612 rather than to the double 0.1.
            return (double) Float.parseFloat((String) nativeValue);
        } catch (NumberFormatException e) {
            if (field.canIgnoreError() || field.getNativeType().isErrorIgnorable()) {
                return null;
            } else {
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
            // Exact and literal formats print the value at float precision without an exponent.
            // For example, 0.10000000149011612 narrows to 0.1f, prints as "0.1", and exact format
            // appends "f" to give "0.1f". Likewise 1.0E10 gives "10000000000f". NaN and the
            // infinities are named because BigDecimal cannot hold them.
            return value == null
                    ? "null"
                    : value.isNaN()
                    ? "NaN"
                    : value == Double.NEGATIVE_INFINITY
                    ? "-INF"
                    : value == Double.POSITIVE_INFINITY
                    ? "INF"
                    : new BigDecimal(Float.toString(value.floatValue())).toPlainString() +
                    ((field.getNativeType().getFormatting() == BaseColumnType.EXACT_FORMAT)
                            ? 'f' : "");
        }

        // Narrowing before Float.toString prints 0.10000000149011612 as "0.1", while large values
        // can still appear in scientific form such as "1.0E10".
        return value == null ? "null" : Float.toString(value.floatValue());
    }

    public String toDisplayString(Double value, NativeMetaField field, RestSession session) {
        return ValueFormatter.formatDouble(value);
    }

    @Override
    public double toDouble(Object nativeValue, NativeMetaField field, RestSession session) {
        // A Float is widened to double. Any other type except Double throws ClassCastException on
        // the cast below.
        if (nativeValue instanceof Float) {
            return ((Float) nativeValue).floatValue();
        }
        return (Double) nativeValue;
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
        // Reads return a Double holding a float-precision value, or null for ignorable bad input.
        return parseFloat(nativeValue, (NativeMetaField) protocolField, (RestSession) session);
    }
}
