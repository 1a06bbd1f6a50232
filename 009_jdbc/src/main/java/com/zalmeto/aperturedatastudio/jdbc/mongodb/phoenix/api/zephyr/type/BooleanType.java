/*
 * Converts boolean column values using the true and false words defined by the field's native
 * type. parseBoolean matches text against those words without regard to case. Query output writes
 * Java's own "true"/"false" under hex or base64 literal formatting and the native words otherwise.
 * Display text always uses the native words, and native output goes through the converter's
 * toBoolean and then Boolean.toString. Each Object-typed override casts its arguments and calls
 * the matching typed helper.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;

public class BooleanType extends AbstractTypeConverter {

    public static final BooleanType INSTANCE = new BooleanType();

    /**
     * The input must be a String. The true word is checked first, so if both words are equal
     * ignoring case, the result is true.
     */
    public Boolean parseBoolean(Object input, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        String strInput = (String) input;
        // A null input matches neither word, because equalsIgnoreCase(null) returns false, so it
        // ends in the error-or-null branch below.
        if (nativeMetaField.getNativeType().getTrue().equalsIgnoreCase(strInput)) {
            return NumericValues.booleanOf(true);
        } else if (nativeMetaField.getNativeType().getFalse().equalsIgnoreCase(strInput)) {
            return NumericValues.booleanOf(false);
        } else if (!nativeMetaField.canIgnoreError() && !nativeMetaField.getNativeType().isErrorIgnorable()) {
            throw ExceptionFactory.fieldSyntaxError(restSession, nativeMetaField, null, strInput);
        }
        return null;
    }

    public Object formatNativeBoolean(Boolean object, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        // The native form is always Java's "true" or "false", whatever words the native type
        // defines.
        return Boolean.toString(toBoolean(object, nativeMetaField, restSession));
    }

    public String formatBoolean(Boolean object, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        // Formatting is compared by reference, so only the BaseColumnType constants themselves
        // select the literal branch.
        if ((nativeMetaField.getNativeType().getFormatting() == BaseColumnType.HEX_LITERAL_FORMATTING) || (nativeMetaField.getNativeType().getFormatting() == BaseColumnType.BASE64_LITERAL_FORMATTING)) {
            // Under literal formatting, Boolean.TRUE is written as "true", not as the native true
            // word.
            return object == null ? "null" : object.toString();
        } else {
            if (object == null) {
                // In the other formattings a null becomes an empty string, whereas formatString
                // writes "null".
                return "";
            } else {
                // If the native words are "Y" and "N", true is written as "Y".
                return (object ? nativeMetaField.getNativeType().getTrue() : nativeMetaField.getNativeType().getFalse());
            }
        }
    }

    public String formatString(Boolean input, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        if (input == null) {
            // Null becomes the literal "null" under every formatting.
            return "null";
        }
        return (input ? nativeMetaField.getNativeType().getTrue() : nativeMetaField.getNativeType().getFalse());
    }

    @Override
    public Object convertToQuery(Object message, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        return formatBoolean((Boolean) message, nativeMetaField, restSession);
    }

    @Override
    public Object convertToNative(Object message, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        return formatNativeBoolean((Boolean) message, nativeMetaField, restSession);
    }

    @Override
    public String toString(Object message, Object nativeMetaField, Object restSession) throws PhoenixException {
        return formatString((Boolean) message, (NativeMetaField) nativeMetaField, (RestSession) restSession);
    }

    @Override
    public Object toQuery(Object message, Object nativeMetaField, Object restSession) throws PhoenixException {
        return formatBoolean((Boolean) message, (NativeMetaField) nativeMetaField, (RestSession) restSession);
    }

    @Override
    public Object toNative(Object message, Object nativeMetaField, Object restSession) throws PhoenixException {
        return formatNativeBoolean((Boolean) message, (NativeMetaField) nativeMetaField, (RestSession) restSession);
    }

    @Override
    public Object toJava(Object message, Object nativeMetaField, Object restSession) throws PhoenixException {
        return parseBoolean(message, (NativeMetaField) nativeMetaField, (RestSession) restSession);
    }
}
