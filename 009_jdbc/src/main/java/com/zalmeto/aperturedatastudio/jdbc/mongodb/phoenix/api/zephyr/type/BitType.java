/*
 * Converts bit column values between text, a one-byte binary value, and the strings written into
 * queries and native requests. Parsing lowercases incoming text and turns it into a bit value
 * through true and false checks. The formatting methods here read only the first byte and write
 * "0" when it is zero and "1" otherwise. Each Object-typed override casts its arguments and hands
 * off to a typed helper: query output goes through formatBit, native output through toBitString,
 * display text through the shared value formatter, and Java values through parseBit.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ValueFormatter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.BoolUtils;

public class BitType extends AbstractTypeConverter {

    /**
     * One shared instance; the class declares no instance fields of its own.
     */
    public static final BitType INSTANCE = new BitType();

    /**
     * The input must be a String, or the cast throws ClassCastException. Text that passes neither
     * check returns null when the field or its native type lets errors be ignored. Otherwise a
     * field syntax error is raised, carrying the input as it was given, before lowercasing.
     */
    public BinaryValue parseBit(Object input, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        // Both checks see lowercased text, so "TRUE" is checked as "true".
        String strInput = ((String) input).toLowerCase();
        if (BoolUtils.isTrue(strInput)) {
            return NumericValues.bitOf(true);
        } else if (BoolUtils.isFalse(strInput)) {
            return NumericValues.bitOf(false);
        } else if (!nativeMetaField.canIgnoreError() && !nativeMetaField.getNativeType().isErrorIgnorable()) {
            throw ExceptionFactory.fieldSyntaxError(restSession, nativeMetaField, null, (String) input);
        }
        return null;
    }

    public String toBitString(BinaryValue object, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        // The value must hold at least one byte, and only byte 0 is read, so a first byte of 0x02
        // also gives "1".
        return object.getBytes()[0] == 0 ? "0" : "1";
    }

    public String formatBit(BinaryValue object, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        if (object == null) {
            // Formatting is compared by reference against the BaseColumnType constants. A null
            // value becomes the literal null under hex or base64 literal formatting, and an empty
            // string under any other formatting.
            if (nativeMetaField.getNativeType().getFormatting() == BaseColumnType.HEX_LITERAL_FORMATTING || nativeMetaField.getNativeType().getFormatting() == BaseColumnType.BASE64_LITERAL_FORMATTING) {
                return "null";
            } else {
                return "";
            }
        }
        // A non-null value is rendered the same way as in toBitString.
        return object.getBytes()[0] == 0 ? "0" : "1";
    }

    public String formatHexBytes(BinaryValue line, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        return ValueFormatter.formatBitValue(line);
    }

    @Override
    public int toInt(Object input, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        // Gives the numeric 0 or 1 from the first byte, matching the string forms above.
        return ((BinaryValue) input).getBytes()[0] == 0 ? 0 : 1;
    }

    @Override
    public Object convertToQuery(Object message, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        // Query output and native output differ only for null: formatBit handles it, while
        // toBitString reads the bytes directly.
        return formatBit((BinaryValue) message, nativeMetaField, restSession);
    }

    @Override
    public Object convertToNative(Object message, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        return toBitString((BinaryValue) message, nativeMetaField, restSession);
    }

    @Override
    public String toString(Object message, Object nativeMetaField, Object restSession) throws PhoenixException {
        return formatHexBytes((BinaryValue) message, (NativeMetaField) nativeMetaField, (RestSession) restSession);
    }

    @Override
    public Object toQuery(Object message, Object nativeMetaField, Object restSession) throws PhoenixException {
        return formatBit((BinaryValue) message, (NativeMetaField) nativeMetaField, (RestSession) restSession);
    }

    @Override
    public Object toNative(Object message, Object nativeMetaField, Object restSession) throws PhoenixException {
        return toBitString((BinaryValue) message, (NativeMetaField) nativeMetaField, (RestSession) restSession);
    }

    @Override
    public Object toJava(Object message, Object nativeMetaField, Object restSession) throws PhoenixException {
        // Only parsing accepts raw text; the other conversions expect a BinaryValue.
        return parseBit(message, (NativeMetaField) nativeMetaField, (RestSession) restSession);
    }

}
