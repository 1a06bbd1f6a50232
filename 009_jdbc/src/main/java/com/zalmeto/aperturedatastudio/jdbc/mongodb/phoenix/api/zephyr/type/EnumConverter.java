/*
 * Maps enum field values through the profiled column type's enum table. Input text is trimmed and
 * upper-cased, looked up to an index, and the index is turned back into the stored enum value.
 * Reads quote the looked-up value and native conversion returns it. Queries return it as is, or a
 * single-quoted literal in exact and literal formats. An unknown value becomes null when the field
 * allows ignored errors, except on the query path, which rejects it. The constructor is private,
 * so INSTANCE is the only instance.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ValueFormatter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.ProfiledColumnType;

public class EnumConverter extends AbstractTypeConverter {
    public static final EnumConverter INSTANCE = new EnumConverter();

    private EnumConverter() {
    }

    public String toJavaString(Object nativeValue, NativeMetaField field, RestSession session)
            throws PhoenixException {
        // An ignorable unknown value comes back from lookupNative as null, and that null is passed
        // on to quoteValue.
        return NumericValues.quoteValue((String) lookupNative((String) nativeValue, field, session));
    }

    public Object lookupNative(String value, NativeMetaField field, RestSession session)
            throws PhoenixException {
        // Normalising first makes the lookup ignore case and padding, so " active " and "Active"
        // both look up "ACTIVE". A null value throws NullPointerException here, so callers that
        // accept null must check for it first.
        String key = value.trim().toUpperCase();
        // The field's native type must be a ProfiledColumnType, or this cast throws
        // ClassCastException.
        int index = ((ProfiledColumnType) field.getNativeType()).getEnumIndex(key);
        // An index of 0 means the value was not found
        if (index == 0) {
            if (field.canIgnoreError() || field.getNativeType().isErrorIgnorable()) {
                return null;
            }
            // The error reports the value as given, before trimming and upper-casing.
            throw ExceptionFactory.fieldSyntaxError(session, field, null, value.toString());
        }

        return ((ProfiledColumnType) field.getNativeType()).getEnumValue(index);
    }

    public Object toQueryString(String value, NativeMetaField field, RestSession session)
            throws PhoenixException {
        // Null is handled before the lookup, which cannot take it.
        if (value == null) {
            return "null";
        }

        String nativeValue = (String) lookupNative(value, field, session);
        // Even when the field lets lookupNative return null, a query must not carry an unknown
        // value, so that case is raised as an error here.
        if (nativeValue == null) {
            throw ExceptionFactory.fieldSyntaxError(session, field, null, value.toString());
        }

        if ((field.getNativeType().getFormatting() == BaseColumnType.EXACT_FORMAT)
                || (field.getNativeType().getFormatting() == BaseColumnType.LITERAL_FORMAT)) {
            // The literal is built from the caller's value as given, not from the looked-up one.
            // Each quote is doubled, so o'k becomes 'o''k'.
            return '\'' + value.toString().replace("'", "''") + '\'';
        }

        // Other formats send the table value unquoted.
        return nativeValue;
    }

    public String formatString(String nativeValue, NativeMetaField field, RestSession session)
            throws PhoenixException {
        return ValueFormatter.toString(nativeValue);
    }

    @Override
    public Object convertToQuery(Object nativeValue, NativeMetaField field, RestSession session)
            throws PhoenixException {
        return toQueryString((String) nativeValue, field, session);
    }

    @Override
    public Object convertToNative(Object nativeValue, NativeMetaField field, RestSession session)
            throws PhoenixException {
        // Native conversion yields the table value, or null for an ignorable unknown value.
        return lookupNative((String) nativeValue, field, session);
    }

    @Override
    public String toString(Object nativeValue, Object protocolField, Object session)
            throws PhoenixException {
        return formatString((String) nativeValue, (NativeMetaField) protocolField, (RestSession) session);
    }

    @Override
    public Object toQuery(Object nativeValue, Object protocolField, Object session)
            throws PhoenixException {
        return toQueryString((String) nativeValue, (NativeMetaField) protocolField, (RestSession) session);
    }

    @Override
    public Object toNative(Object nativeValue, Object protocolField, Object session)
            throws PhoenixException {
        return lookupNative((String) nativeValue, (NativeMetaField) protocolField, (RestSession) session);
    }

    @Override
    public Object toJava(Object nativeValue, Object protocolField, Object session)
            throws PhoenixException {
        return toJavaString(nativeValue, (NativeMetaField) protocolField, (RestSession) session);
    }
}
