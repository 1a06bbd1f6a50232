/*
 * Parses decimal text into BigDecimal and writes BigDecimal values for queries, native requests
 * and display. parseDecimal strips the text down to digits, the first decimal point and a leading
 * minus, builds a BigDecimal from what remains, and then cuts the scale down to the field's scale.
 * Query output is plain text, with an 'm' suffix under hex formatting. Native output goes through
 * the converter's toBigDecimal and then plain rendering, and display text uses the shared decimal
 * formatter. Each Object-typed override casts its arguments and delegates to one of these helpers.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ValueFormatter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalType extends AbstractTypeConverter {

    public static final DecimalType INSTANCE = new DecimalType();

    public BigDecimal parseDecimal(Object input, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        String parseInput = (String) input;
        // The input length is always enough room. Every kept character uses up one input
        // character, and the extra leading minus is added only when a '-' exists, which the loop
        // then drops.
        char[] charArray = new char[parseInput.length()];
        // Only the first decimal point is kept; afterwards it is set to a value no char can match
        int decimalPointChar = '.';
        int currentIndex = 0;
        char inputChar;

        // A minus sign anywhere in the input makes the value negative
        if (parseInput.indexOf('-') > -1) {
            // Because of this, "1-2" is parsed as "-12".
            charArray[currentIndex++] = '-';
        }

        // All other characters are dropped, so "$1,234.50" becomes "1234.50" and "1.2.3" becomes
        // "1.23".
        for (int cnt = 0; cnt < parseInput.length(); cnt++) {
            inputChar = parseInput.charAt(cnt);
            if (inputChar == decimalPointChar) {
                charArray[currentIndex++] = '.';
                // -1 can never equal a char, because chars run from 0 to 65535, so every later
                // decimal point is skipped.
                decimalPointChar = -1;
            } else if (inputChar >= '0' && inputChar <= '9') {
                charArray[currentIndex++] = inputChar;
            }
        }
        BigDecimal bigDecimalValue;
        try {
            // Text left with no digits, such as "", "-" or ".", makes the BigDecimal constructor
            // throw NumberFormatException.
            bigDecimalValue = new BigDecimal(charArray, 0, currentIndex);
        } catch (NumberFormatException nfe) {
            if (!nativeMetaField.canIgnoreError() && !nativeMetaField.getNativeType().isErrorIgnorable()) {
                // The syntax error carries the parse exception as its cause and passes null where
                // other converters pass the input text.
                throw ExceptionFactory.fieldSyntaxError(restSession, nativeMetaField, nfe, null);
            }
            return null;
        }
        // The scale is only ever lowered: "1.5" with a field scale of 2 stays 1.5.
        int remoteScale = nativeMetaField.getScale();
        if (bigDecimalValue.scale() > remoteScale) {
            // HALF_DOWN rounds a tie toward zero: with scale 2, "1.235" becomes 1.23 and "1.236"
            // becomes 1.24.
            bigDecimalValue = bigDecimalValue.setScale(remoteScale, RoundingMode.HALF_DOWN);
        }
        return NumericValues.decimalOf(bigDecimalValue);
    }

    public String formatPlain(BigDecimal input, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        // Plain rendering avoids exponent notation, so 1E+3 is written as "1000".
        BigDecimal bigDecimal = toBigDecimal(input, nativeMetaField, restSession);
        return bigDecimal.toPlainString();
    }

    /**
     * Formatting is compared by reference, so only the BaseColumnType constants themselves select
     * a branch. Hex formatting appends 'm', so 12.5 becomes "12.5m". A null value is
     * written as "null".
     */
    public String formatForQuery(BigDecimal input, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        String strFormatting = nativeMetaField.getNativeType().getFormatting();
        if (strFormatting == BaseColumnType.HEX_LITERAL_FORMATTING) {
            if (input == null) {
                return "null";
            }
            return input.toPlainString() + 'm';
        }

        if (input == null) {
            return "null";
        }
        // Any other formatting, including base64 literal, writes bare plain text; 1E+2 becomes
        // "100".
        return input.toPlainString();
    }

    public String formatString(BigDecimal input, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        // Display text comes from the shared decimal formatter rather than from plain rendering.
        return ValueFormatter.formatDecimal(input);
    }

    @Override
    public Object convertToQuery(Object message, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        return formatForQuery((BigDecimal) message, nativeMetaField, restSession);
    }

    @Override
    public Object convertToNative(Object message, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        return formatPlain((BigDecimal) message, nativeMetaField, restSession);
    }

    @Override
    public String toString(Object message, Object nativeMetaField, Object restSession) throws PhoenixException {
        return formatString((BigDecimal) message, (NativeMetaField) nativeMetaField, (RestSession) restSession);
    }

    @Override
    public Object toQuery(Object message, Object nativeMetaField, Object restSession) throws PhoenixException {
        return formatForQuery((BigDecimal) message, (NativeMetaField) nativeMetaField, (RestSession) restSession);
    }

    @Override
    public Object toNative(Object message, Object nativeMetaField, Object restSession) throws PhoenixException {
        return formatPlain((BigDecimal) message, (NativeMetaField) nativeMetaField, (RestSession) restSession);
    }

    @Override
    public Object toJava(Object message, Object nativeMetaField, Object restSession) throws PhoenixException {
        // Only parsing accepts raw text; the other conversions expect a BigDecimal.
        return parseDecimal(message, (NativeMetaField) nativeMetaField, (RestSession) restSession);
    }

}
