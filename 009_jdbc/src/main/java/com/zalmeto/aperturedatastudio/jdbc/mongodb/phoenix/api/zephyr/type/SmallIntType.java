/*
 * Converts 16-bit integer column values between text and Integer, rejecting anything outside
 * -32768 to 32767 in both directions. Text becomes an Integer through parseShort. Integers go back
 * to native text through formatShort, to query text through formatQuery and to display text
 * through toDisplayString. The generic overrides below only cast and delegate.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ValueFormatter;

public class SmallIntType extends AbstractTypeConverter
{
    public static final SmallIntType INSTANCE;
    /**
     * Bounds of a signed 16-bit value; the checks below repeat them as literals.
     */
    private static final long MIN_VALUE = -32768L;
    private static final long MAX_VALUE = 32767L;

    public Integer parseShort(final Object nativeValue, final NativeMetaField field, final RestSession session) throws PhoenixException {
        String nativeStr = (String)nativeValue;
        // 46 is '.': a decimal point followed only by zeros is stripped, so 42.000 becomes 42,
        // while 42.50 keeps its fraction and fails in Long.valueOf.
        if (nativeStr.indexOf(46) > -1) {
            int truncate;
            // truncate stops on the last non-zero character; the string is cut only when that
            // character is the dot.
            for (truncate = nativeStr.length() - 1; truncate >= 0 && nativeStr.charAt(truncate) == '0'; --truncate) {}
            if (nativeStr.charAt(truncate) == '.') {
                nativeStr = nativeStr.substring(0, truncate);
            }
        }
        long longValue;
        try {
            // Parsing as a long lets values beyond the short range be reported as out of range
            // rather than as syntax errors.
            longValue = Long.valueOf(nativeStr);
        }
        catch (NumberFormatException e) {
            if (field.canIgnoreError() || field.getNativeType().isErrorIgnorable()) {
                return null;
            }
            throw ExceptionFactory.fieldSyntaxError(session, field, e, null);
        }
        if (longValue < -32768L) {
            // The error names the bound crossed: 40000 reports 32767.
            throw session.getError().fieldValueOutOfRange(nativeStr, -32768L);
        }
        if (longValue > 32767L) {
            throw session.getError().fieldValueOutOfRange(nativeStr, 32767L);
        }
        return NumericValues.boxInt(longValue);
    }

    public Object formatShort(final Integer javaValue, final NativeMetaField field, final RestSession session) throws PhoenixException {
        // The range is checked again before writing, since Java callers can pass any int.
        if (javaValue < -32768L) {
            throw session.getError().fieldValueOutOfRange(javaValue, -32768L);
        }
        if (javaValue > 32767L) {
            throw session.getError().fieldValueOutOfRange(javaValue, 32767L);
        }
        return Integer.toString(this.toInt(javaValue, field, session));
    }

    public Object formatQuery(final Integer value, final NativeMetaField field, final RestSession session) throws PhoenixException {
        if (value == null) {
            // Null is written as the word null unless the native type's formatting is the
            // empty-null format, which gives an empty string; the formats are compared by
            // reference.
            if (field.getNativeType().getFormatting() == BaseColumnType.NULL_WORD_FORMAT || field.getNativeType().getFormatting() == BaseColumnType.NULL_LITERAL_FORMAT) {
                return "null";
            }
            if (field.getNativeType().getFormatting() == BaseColumnType.EMPTY_NULL_FORMAT) {
                return "";
            }
            return "null";
        }
        if (value < -32768L) {
            throw session.getError().fieldValueOutOfRange(value, -32768L);
        }
        if (value > 32767L) {
            throw session.getError().fieldValueOutOfRange(value, 32767L);
        }
        return Integer.toString(value);
    }

    public String toDisplayString(final Integer value, final NativeMetaField field, final RestSession session) throws PhoenixException {
        return ValueFormatter.formatInteger(value);
    }

    @Override
    public int toInt(final Object nativeValue, final NativeMetaField field, final RestSession session) throws PhoenixException {
        // Plain unboxing; the value must already be an Integer.
        return (Integer)nativeValue;
    }

    @Override
    public Object convertToQuery(final Object javaObject, final NativeMetaField field, final RestSession session) throws PhoenixException {
        return this.formatQuery((Integer)javaObject, field, session);
    }

    @Override
    public Object convertToNative(final Object javaObject, final NativeMetaField field, final RestSession session) throws PhoenixException {
        return this.formatShort((Integer)javaObject, field, session);
    }

    @Override
    public String toString(final Object nativeValue, final Object field, final Object session) throws PhoenixException {
        return this.toDisplayString((Integer)nativeValue, (NativeMetaField)field, (RestSession)session);
    }

    @Override
    public Object toQuery(final Object nativeValue, final Object field, final Object session) throws PhoenixException {
        return this.formatQuery((Integer)nativeValue, (NativeMetaField)field, (RestSession)session);
    }

    @Override
    public Object toNative(final Object nativeValue, final Object field, final Object session) throws PhoenixException {
        return this.formatShort((Integer)nativeValue, (NativeMetaField)field, (RestSession)session);
    }

    @Override
    public Object toJava(final Object nativeType, final Object field, final Object session) throws PhoenixException {
        // Text from the source always goes through parseShort, including the decimal-trimming
        // step.
        return this.parseShort(nativeType, (NativeMetaField)field, (RestSession)session);
    }

    static {
        INSTANCE = new SmallIntType();
    }
}
