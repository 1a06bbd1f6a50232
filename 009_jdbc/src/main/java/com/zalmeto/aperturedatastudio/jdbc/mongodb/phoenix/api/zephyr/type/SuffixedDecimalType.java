/*
 * Turns text such as "1.5M" into a BigDecimal, and turns BigDecimal values back into text for the
 * native store and for queries. parseDecimal keeps only digits, the first decimal point and a
 * minus sign. It multiplies by a power of ten chosen by the first 'M', 'B' or 'T' letter, then
 * trims the scale to the one in the column's NativeMetaField. The untyped override methods cast
 * their arguments and delegate to the typed helpers, so each direction has one implementation. The
 * class declares no field besides INSTANCE.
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

public class SuffixedDecimalType extends AbstractTypeConverter {

    /**
     * Shared instance; since the class keeps no per-call fields of its own, this one object can be
     * reused across columns.
     */
    public static final SuffixedDecimalType INSTANCE = new SuffixedDecimalType();

    /**
     * Precondition: object is a String. Example: "-1,234.5M" keeps "-1234.5", which is shifted six
     * places to -1234500000; the comma is dropped like any other unlisted character.
     */
    public BigDecimal parseDecimal(Object object, NativeMetaField meta, RestSession dataSession) throws PhoenixException {
        String value = (String) object;
        BigDecimal decimal;

        // Only the first '.' is copied and later points are dropped, so "1.2.3" parses as 1.23.
        boolean decimalPointThrottle = true;

        // The buffer cannot overflow: each input character adds at most one char, and the leading
        // '-' replaces the '-' the loop skips.
        char[] buff = new char[value.length()];
        int len = 0;

        // A minus sign anywhere in the text makes the number negative, so "5-" and "-5" both give
        // -5.
        if (value.indexOf('-') > -1) {
            buff[len++] = '-';
        }

        // Only the first of 'M', 'B' or 'T' counts; once one flag is set, the other letters and
        // repeats are ignored, and lower-case letters never match.
        boolean thousands = false;
        boolean millions = false;
        boolean billions = false;

        for (int idx = 0; idx < value.length(); idx++) {
            char ch = value.charAt(idx);

            if (ch == '.' && decimalPointThrottle) {
                buff[len++] = '.';
                decimalPointThrottle = false;
            } else if (ch >= '0' && ch <= '9') {
                buff[len++] = ch;
            } else if (ch == 'M' && !thousands && !millions && !billions) {
                thousands = true;
            } else if (ch == 'B' && !thousands && !millions && !billions) {
                millions = true;
            } else if (ch == 'T' && !thousands && !millions && !billions) {
                billions = true;
            }
        }

        try {
            // An empty buffer, as from "" or "M", or a lone "." or "-", makes the BigDecimal
            // constructor throw NumberFormatException.
            decimal = new BigDecimal(buff, 0, len);
            if (thousands) {
                // 'M' moves the point 6 places, 'B' 9 and 'T' 12; movePointRight keeps the digits
                // exact, so 2.5 with 'M' becomes 2500000.
                decimal = decimal.movePointRight(6);
            }

            if (millions) {
                decimal = decimal.movePointRight(9);
            }

            if (billions) {
                decimal = decimal.movePointRight(12);
            }
        } catch (NumberFormatException nfe) {
            // Bad text is an error only when neither the field nor its native type allows errors
            // to be ignored; otherwise the value reads as null.
            if (!meta.canIgnoreError() && !meta.getNativeType().isErrorIgnorable()) {
                throw ExceptionFactory.fieldSyntaxError(dataSession, meta, nfe, null);
            }

            return null;
        }

        // Code to not return bigger scale values than defined
        int scale = meta.getScale();

        // trim if over the scale
        if (decimal.scale() > scale) {
            // HALF_DOWN rounds a tie toward zero: with scale 2, 2.345 becomes 2.34 and 2.346
            // becomes 2.35. A value with fewer places is left as is, not padded.
            decimal = decimal.setScale(scale, RoundingMode.HALF_DOWN);
        }

        return NumericValues.decimalValue(decimal);
    }

    /**
     * Native text is the plain, non-exponent string of whatever the inherited toBigDecimal
     * returns.
     */
    public String toPlainText(BigDecimal decimal, NativeMetaField meta, RestSession dataSession) throws PhoenixException {
        return toBigDecimal(decimal, meta, dataSession).toPlainString();
    }

    /**
     * A null value becomes the text null. Typed literals carry an
     * 'm' suffix, e.g. 12.50m.
     */
    public String toQueryText(BigDecimal decimal, NativeMetaField meta, RestSession dataSession) throws PhoenixException {
        if (decimal == null) {
            return "null";
        }

        // Any other formatting writes just the plain digits, never exponent notation, so 1E+3 is
        // written as 1000.
        if (meta.getNativeType().getFormatting() == BaseColumnType.TYPED_LITERAL_FORMAT) {
            return decimal.toPlainString() + 'm';
        } else {
            return decimal.toPlainString();
        }
    }

    /**
     * Display text ignores the metadata and session; ValueFormatter alone decides the form.
     */
    public String formatDecimal(BigDecimal value, NativeMetaField meta, RestSession dataSession) throws PhoenixException {
        return ValueFormatter.decimalToString(value);
    }

    /**
     * These untyped entry points cast and delegate: convertToQuery and toQuery reach toQueryText,
     * convertToNative and toNative reach toPlainText, toString reaches formatDecimal, and toJava
     * reaches parseDecimal.
     */
    @Override
    public Object convertToQuery(Object value, NativeMetaField meta, RestSession dataSession) throws PhoenixException {
        return toQueryText((BigDecimal) value, meta, dataSession);
    }

    @Override
    public Object convertToNative(Object value, NativeMetaField meta, RestSession dataSession) throws PhoenixException {
        return toPlainText((BigDecimal) value, meta, dataSession);
    }

    @Override
    public String toString(Object value, Object meta, Object dataSession) throws PhoenixException {
        return formatDecimal((BigDecimal) value, (NativeMetaField) meta, (RestSession) dataSession);
    }

    @Override
    public Object toQuery(Object value, Object meta, Object dataSession) throws PhoenixException {
        return toQueryText((BigDecimal) value, (NativeMetaField) meta, (RestSession) dataSession);
    }

    @Override
    public Object toNative(Object value, Object meta, Object dataSession) throws PhoenixException {
        return toPlainText((BigDecimal) value, (NativeMetaField) meta, (RestSession) dataSession);
    }

    /**
     * Reading direction: raw native text becomes a BigDecimal, or null when a parse error is
     * ignorable.
     */
    @Override
    public Object toJava(Object value, Object meta, Object dataSession) throws PhoenixException {
        return parseDecimal(value, (NativeMetaField) meta, (RestSession) dataSession);
    }
}
