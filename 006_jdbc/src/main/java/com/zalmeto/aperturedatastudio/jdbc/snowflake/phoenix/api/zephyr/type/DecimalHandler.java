package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueFormatter;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Handles conversion of DECIMAL and NUMERIC columns.
 *
 * @see com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter
 * @see com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueFormatter
 */
public class DecimalHandler extends AbstractValueConverter {
    /**
     * Singleton instance.
     */
    public static final DecimalHandler INSTANCE = new DecimalHandler();

    /**
     * Parses DECIMAL or NUMERIC data.
     *
     * @param value Native column value.
     * @param nc    Native column to get the value from.
     * @param asi   Session used when reporting a parse error.
     * @return A decimal object (scale enforced), or null if the value cannot be parsed and errors are tolerated.
     * @throws PhoenixException Thrown when the value cannot be parsed and strict enforcement of types is on.
     */
    public BigDecimal parseDecimal(Object value, NativeColumn nc, AbstractPhoenixSession asi) throws PhoenixException {
        String numberString = (String) value;
        // Flags for the M, B and T scale suffixes. Once one is seen, the later suffix letters are
        // ignored, and lowercase letters are never recognised.
        boolean m = false, b = false, t = false;
        char[] tmp = new char[numberString.length()];
        int offset = 0;
        // A '-' anywhere makes the whole value negative, and several '-' still negate only once.
        // For example, "12-" gives -12.
        if (numberString.indexOf('-') > -1) {
            tmp[offset++] = '-';
        }
        // Only the first '.' is taken as the decimal separator
        int sep = '.';
        // Every character other than digits and the first '.' is dropped. For example, "$1,234.50"
        // becomes 1234.50 and "1.2.3" becomes 1.23. tmp cannot overflow: each input character adds
        // at most one output character, and the leading '-' stands in for a '-' that the loop does
        // not copy.
        for (int i = 0; i < numberString.length(); i++) {
            char c = numberString.charAt(i);
            if (c == sep) {
                tmp[offset++] = '.';
                sep = -1;
            } else if (c >= '0' && c <= '9') {
                tmp[offset++] = c;
            } else if (c == 'M' && !m && !b && !t) {
                m = true;
            } else if (c == 'B' && !m && !b && !t) {
                b = true;
            } else if (c == 'T' && !m && !b && !t) {
                t = true;
            }
        }
        BigDecimal result;
        try {
            // No digits at all, as in "abc", "-" or ".", makes the constructor throw
            // NumberFormatException, which is handled below.
            result = new BigDecimal(tmp, 0, offset);
            if (m) {
                // For example, "1.5M" gives 1500000 and "2B" gives 2000000000.
                result = result.movePointRight(6);
            }
            if (b) {
                result = result.movePointRight(9);
            }
            if (t) {
                result = result.movePointRight(12);
            }
        } catch (NumberFormatException ex) {
            // The same rule applies as for date-time parsing: the error is raised only when the
            // column neither nulls on error nor has a lenient type.
            if (!nc.isNullOnError() && !nc.getType().isLenient()) {
                throw PhoenixErrorFactory.createFieldSyntaxError(asi, nc, ex, null);
            }
            return null;
        }
        // Enforce the scale
        int scale = nc.getScale();
        // Excess digits are rounded half-down, so with scale 2, 2.345 becomes 2.34 while 2.3451
        // becomes 2.35. A value with fewer digits than the scale is not padded here.
        if (result.scale() > scale) {
            result = result.setScale(scale, RoundingMode.HALF_DOWN);
        }
        return ValueConverter.normalizeDecimal(result);
    }

    /**
     * Formats the DECIMAL or NUMERIC value as a plain numeric value.
     *
     * @param value Decimal object to format (scale enforced).
     * @param nc    Native column passed to the conversion.
     * @param asi   Session passed to the conversion.
     * @return A plain, numeric description of the decimal value.
     * @throws PhoenixException Thrown when the conversion fails.
     */
    public String formatPlain(BigDecimal value, NativeColumn nc, AbstractPhoenixSession asi) throws PhoenixException {
        BigDecimal tmp = toBigDecimal(value, nc, asi);
        return tmp.toPlainString();
    }

    /**
     * Formats the DECIMAL or NUMERIC value as a literal value.
     *
     * @param value Decimal object to format (scale enforced).
     * @param nc    Native column to get the column's type from.
     * @param asi   This parameter is not used.
     * @return A String with a plain, numeric description of the decimal value. If the value is null and TYPE_LITERAL
     * or TYPE_ISO is specified then the String "null" is returned.
     * @throws PhoenixException This exception is never thrown.
     */
    public String formatLiteral(BigDecimal value, NativeColumn nc, AbstractPhoenixSession asi) throws PhoenixException {
        // This reads the type's formatting, not the column's, and compares by reference. A null
        // value with any other formatting throws NullPointerException at toPlainString.
        if (value == null
                && (nc.getType().getFormatting() == AbstractColumnType.TYPE_LITERAL || nc.getType()
                .getFormatting() == AbstractColumnType.TYPE_ISO)) {
            return "null";
        }
        if (nc.getType().getFormatting() == AbstractColumnType.TYPE_LITERAL) {
            // The literal form carries an 'm' suffix. For example, 12.5 becomes "12.5m".
            return value.toPlainString() + 'm';
        } else {
            return value.toPlainString();
        }
    }

    /**
     * Formats the DECIMAL or NUMERIC value as internal data.
     *
     * @param value Decimal object to format (scale enforced).
     * @param nc    This parameter is not used.
     * @param asi   This parameter is not used.
     * @return A String value to send to the server
     * @throws PhoenixException This exception is never thrown.
     */
    public String formatValue(BigDecimal value, NativeColumn nc, AbstractPhoenixSession asi) throws PhoenixException {
        return ValueFormatter.decimalToString(value);
    }

    @Override
    public Object toDisplayString(Object value, NativeColumn nc, AbstractPhoenixSession asi) throws PhoenixException {
        return formatLiteral((BigDecimal) value, nc, asi);
    }

    @Override
    public Object toObject(Object value, NativeColumn nc, AbstractPhoenixSession asi)
            throws PhoenixException {
        return formatPlain((BigDecimal) value, nc, asi);
    }

    @Override
    public String getText(Object value, Object column, Object session) throws PhoenixException {
        return formatValue((BigDecimal) value, (NativeColumn) column, (AbstractPhoenixSession) session);
    }

    @Override
    public Object getDisplayString(Object value, Object column, Object session) throws PhoenixException {
        return formatLiteral((BigDecimal) value, (NativeColumn) column, (AbstractPhoenixSession) session);
    }

    @Override
    public Object getObject(Object value, Object column, Object session) throws PhoenixException {
        return formatPlain((BigDecimal) value, (NativeColumn) column, (AbstractPhoenixSession) session);
    }

    @Override
    public Object parseObject(Object value, Object column, Object session) throws PhoenixException {
        return parseDecimal(value, (NativeColumn) column, (AbstractPhoenixSession) session);
    }
}
