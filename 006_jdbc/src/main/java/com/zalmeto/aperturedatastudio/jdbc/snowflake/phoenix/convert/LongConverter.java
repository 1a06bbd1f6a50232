/*
 * Converts a cell value to a boxed Long, following the integer conversion but with 64-bit bounds,
 * a trailing 'L' suffix accepted on strings, and Integer-family payloads widened. Each refused
 * type, out-of-range number, fractional number or unparsable string leaves the result null after
 * the matching report. convert delegates to toLong on the single shared instance, and the
 * finest-level log records the outcome under "PxLong".
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataItem;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BoxedValues;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.NumericLimits;

import java.math.BigDecimal;

public class LongConverter extends Converter {
    private static final LongConverter INSTANCE;

    private LongConverter() {
    }

    public static LongConverter getInstance() {
        return INSTANCE;
    }

    public Long toLong(AbstractPhoenixSession context, Column metadata, DataValue value, long row, int column) {
        ColumnType sourceType = value.getValueType();
        DataItem scalar = null;
        Long result = null;
        switch (sourceType) {
            case Row:
            case UDT:
            case Tuple:
            case Set:
            case List:
            case Map:
            case Hierarchy:
            case Binary:
            case Blob:
            case LongVarBinary:
            case VarBinary:
            case Date:
            case GUID:
            case JSON:
            case Raw:
            case IntervalDay:
            case IntervalDayToHour:
            case IntervalDayToMinute:
            case IntervalDayToSecond:
            case IntervalHour:
            case IntervalHourToMinute:
            case IntervalHourToSecond:
            case IntervalMinute:
            case IntervalMinuteToSecond:
            case IntervalMonth:
            case IntervalSecond:
            case IntervalYear:
            case IntervalYearToMonth:
            case Time:
            case TimeWithTimeZone:
            case Timestamp:
            case TimestampWithTimeZone: {
                // Rendered only for the report.
                StringBuilder builder = new StringBuilder();
                value.appendTo(builder, true);
                reportUnsupportedConversion(metadata, sourceType, ColumnType.BigInt, builder.toString());
                break;
            }
            case BigInt:
                scalar = (DataItem) value;
                // The BigInt payload is a Long and is returned directly with no range check.
                result = (Long) scalar.getData();
                break;
            case Bit:
            case Boolean:
                scalar = (DataItem) value;
                // true gives 1L and false 0L.
                result = ((Boolean) scalar.getData()).booleanValue() ? 1L : BoxedValues.LONG_ZERO.longValue();
                break;
            case Char:
            case Clob:
            case LongVarChar:
            case NVarChar:
            case VarChar:
            case VarCharIgnoreCase: {
                scalar = (DataItem) value;
                String text = getStringValue(metadata, scalar);
                // A null string yields null without a report.
                if (text != null) {
                    int length = text.length();
                    // drop a trailing 'L' literal suffix
                    if (length > 0 && text.charAt(length - 1) == 'L') {
                        // "42L" becomes "42"; a lowercase 'l' is not removed, so "42l" reaches the
                        // error path.
                        text = text.substring(0, length - 1);
                    }

                    try {
                        result = BoxedValues.longOf(Long.parseLong(text));
                    } catch (Exception e) {
                        // strip trailing zeros after the decimal point, then a bare point
                        if (text.indexOf(46) > -1) {
                            int index;
                            // Because the text holds a '.', the scan stops there at the latest;
                            // "1234.00" trims back to the point, which is then cut to give "1234".
                            for (index = text.length() - 1; index >= 0 && text.charAt(index) == '0'; index--) {
                            }
                            // With a nonzero fractional digit, as in "1234.50", the text stays
                            // whole and the second parse fails.
                            if (text.charAt(index) == '.') {
                                text = text.substring(0, index);
                            }
                        }

                        try {
                            result = Long.valueOf(text);
                        } catch (NumberFormatException e1) {
                            result = null;
                            // Unlike the integer path, the report shows the original payload
                            // rather than the trimmed text, with the first exception's class name
                            // as detail.
                            reportConversionError(metadata, sourceType, ColumnType.BigInt, scalar.getData(), e.getClass().getSimpleName());
                        }
                    }
                }
                break;
            }
            case Decimal:
            case Numeric: {
                scalar = (DataItem) value;
                BigDecimal decimal = (BigDecimal) scalar.getData();
                // Bounds come from NumericLimits and are checked before the integral test, so an
                // oversize fractional value is reported out of range rather than truncated.
                if (decimal.compareTo(NumericLimits.LONG_MAX_DECIMAL) <= 0 && decimal.compareTo(NumericLimits.LONG_MIN_DECIMAL) >= 0) {
                    // Values that isIntegral rejects are reported as truncation and give null.
                    if (!isIntegral(decimal)) {
                        reportTruncation(metadata, sourceType, ColumnType.BigInt, scalar.getData(), decimal, false);
                        break;
                    }
                    result = BoxedValues.longOf(decimal.longValue());
                    break;
                }
                reportOutOfRange(metadata, sourceType, ColumnType.BigInt, scalar.getData());
                break;
            }
            case Double:
            case Float:
            case Real: {
                scalar = (DataItem) value;
                double doubleValue = (Double) scalar.getData();
                // 9.223372036854776E18 is 2^63, one past Long.MAX_VALUE, so it is excluded with
                // >=, while -2^63 equals Long.MIN_VALUE and stays in range; NaN passes both
                // negated tests, casts to 0 and is then reported as truncation.
                if (!(doubleValue >= 9.223372036854776E18D) && !(doubleValue < -9.223372036854776E18D)) {
                    long longValue = (long) doubleValue;
                    // For 2.5 the cast gives 2, which differs, so truncation is reported with 2 as
                    // the would-be value; 7.0 casts to 7 and is kept.
                    if (longValue != doubleValue) {
                        reportTruncation(metadata, sourceType, ColumnType.BigInt, scalar.getData(), Long.valueOf(longValue), false);
                        break;
                    }
                    result = BoxedValues.longOf(longValue);
                    break;
                }
                reportOutOfRange(metadata, sourceType, ColumnType.BigInt, scalar.getData());
                break;
            }
            case Integer:
            case Position:
            case SmallInt:
            case TinyInt:
                scalar = (DataItem) value;
                // with type syntax flag 2 a tiny int may arrive as a hex string
                if (sourceType == ColumnType.TinyInt && (context.getTypeSyntax() & 2) != 0 && scalar.getData() instanceof String) {
                    result = BoxedValues.longOf(Long.parseLong((String) scalar.getData(), 16));
                    break;
                }
                // Other members of the group carry an Integer payload that is widened to long.
                result = BoxedValues.longOfInteger((Integer) scalar.getData());
                break;
            default:
                // Unlisted types return null without a report.
                break;
        }

        AsyncLogger logger = context.getLogBuilder();
        if (logger.isFinestLoggable()) {
            logConversion(logger, sourceType, scalar, value, result == null ? null : result.toString(), "PxLong");
        }

        return result;
    }

    @Override
    public Object convert(AbstractPhoenixSession context, Column metadata, DataValue value, long row, int column) {
        return this.toLong(context, metadata, value, row, column);
    }

    static {
        // Created once at class initialization.
        INSTANCE = new LongConverter();
    }
}
