/*
 * Converts a cell value to a boxed Integer, checking that the number fits the 32-bit range and
 * carries no fraction, and leaves null after a report otherwise. String input is parsed at most
 * twice: once as given, and once after trailing zeros following a decimal point are stripped.
 * Numeric results are boxed through BoxedValues helpers. convert delegates to toInteger on the
 * single shared instance, and the finest-level log records the outcome under "PxInteger".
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

public class IntegerConverter extends Converter {
    private static final IntegerConverter INSTANCE;

    private IntegerConverter() {
    }

    public static IntegerConverter getInstance() {
        return INSTANCE;
    }

    public Integer toInteger(AbstractPhoenixSession context, Column metadata, DataValue value, long row, int column) {
        ColumnType sourceType = value.getValueType();
        DataItem scalar = null;
        Integer result = null;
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
                // Rendered to text only for the unsupported-conversion report.
                StringBuilder builder = new StringBuilder();
                value.appendTo(builder, true);
                reportUnsupportedConversion(metadata, sourceType, ColumnType.Integer, builder.toString());
                break;
            }
            case BigInt: {
                scalar = (DataItem) value;
                long longValue = (Long) scalar.getData();
                // Bounds are Integer.MAX_VALUE and Integer.MIN_VALUE inclusive, so 2147483647
                // converts while 3000000000 is reported out of range.
                if (longValue <= 2147483647L && longValue >= -2147483648L) {
                    result = BoxedValues.integerOfLong(longValue);
                    break;
                }
                reportOutOfRange(metadata, sourceType, ColumnType.Integer, scalar.getData());
                break;
            }
            case Bit:
            case Boolean:
                scalar = (DataItem) value;
                // true gives 1 and false 0, autoboxed.
                result = ((Boolean) scalar.getData()).booleanValue() ? 1 : BoxedValues.INTEGER_ZERO.intValue();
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
                    try {
                        // Plain integers such as "-17" succeed here; anything else, including
                        // "42.000", falls to the cleanup below.
                        result = BoxedValues.integerOf(Integer.parseInt(text));
                    } catch (Exception e) {
                        // strip trailing zeros after the decimal point, then a bare point
                        if (text.indexOf(46) > -1) {
                            int index;
                            // The text contains '.', so the backward scan stops there at the
                            // latest and index never drops below zero; "42.000" scans back to the
                            // '.' and becomes "42".
                            for (index = text.length() - 1; index >= 0 && text.charAt(index) == '0'; index--) {
                            }
                            // When a nonzero digit follows the point, as in "42.50", the text is
                            // left whole and the second parse fails.
                            if (text.charAt(index) == '.') {
                                text = text.substring(0, index);
                            }
                        }

                        try {
                            result = Integer.valueOf(text);
                        } catch (NumberFormatException e1) {
                            result = null;
                            // The reported detail is the class name of the first parse exception,
                            // while the value shown is the trimmed text.
                            reportConversionError(metadata, sourceType, ColumnType.Integer, text, e.getClass().getSimpleName());
                        }
                    }
                }
                break;
            }
            case Decimal:
            case Numeric: {
                scalar = (DataItem) value;
                BigDecimal decimal = (BigDecimal) scalar.getData();
                // The range check runs before the integral test, so a fractional value outside the
                // int range is reported out of range rather than as truncated.
                if (decimal.compareTo(NumericLimits.INT_MAX_DECIMAL) <= 0 && decimal.compareTo(NumericLimits.INT_MIN_DECIMAL) >= 0) {
                    // Values that isIntegral rejects are reported as truncation and give null.
                    if (!isIntegral(decimal)) {
                        reportTruncation(metadata, sourceType, ColumnType.Integer, scalar.getData(), decimal, false);
                        break;
                    }
                    result = BoxedValues.integerOf(decimal.intValue());
                    break;
                }
                reportOutOfRange(metadata, sourceType, ColumnType.Integer, scalar.getData());
                break;
            }
            case Double:
            case Float:
            case Real: {
                scalar = (DataItem) value;
                double doubleValue = (Double) scalar.getData();
                // The negated comparisons let NaN through, since every comparison with NaN is
                // false; it then casts to 0, and 0 != NaN reports truncation.
                if (!(doubleValue > 2.147483647E9D) && !(doubleValue < -2.147483648E9D)) {
                    int intValue = (int) doubleValue;
                    // For 3.7 the cast gives 3, which differs, so truncation is reported with 3 as
                    // the would-be value and the result stays null; 5.0 casts to 5 and is kept.
                    if (intValue != doubleValue) {
                        reportTruncation(metadata, sourceType, ColumnType.Integer, scalar.getData(), Integer.valueOf(intValue), false);
                        break;
                    }
                    result = BoxedValues.integerOf(intValue);
                    break;
                }
                reportOutOfRange(metadata, sourceType, ColumnType.Integer, scalar.getData());
                break;
            }
            case Integer:
            case Position:
            case SmallInt:
                scalar = (DataItem) value;
                // These types carry an Integer payload, passed through sharedInteger.
                result = BoxedValues.sharedInteger((Integer) scalar.getData());
                break;
            case TinyInt:
                scalar = (DataItem) value;
                // with type syntax flag 2 a tiny int may arrive as a hex string
                if ((context.getTypeSyntax() & 2) != 0 && scalar.getData() instanceof String) {
                    // "7f" parses to 127; a string that is not valid hexadecimal makes
                    // Integer.parseInt throw, and nothing here catches it.
                    result = Integer.parseInt((String) scalar.getData(), 16);
                    break;
                }
                // Without the flag, or with an Integer payload, the value is used as is.
                result = BoxedValues.sharedInteger((Integer) scalar.getData());
                break;
            default:
                // Unlisted types return null without a report.
                break;
        }

        AsyncLogger logger = context.getLogBuilder();
        if (logger.isFinestLoggable()) {
            logConversion(logger, sourceType, scalar, value, result == null ? null : result.toString(), "PxInteger");
        }

        return result;
    }

    @Override
    public Object convert(AbstractPhoenixSession context, Column metadata, DataValue value, long row, int column) {
        return this.toInteger(context, metadata, value, row, column);
    }

    static {
        // Created once at class initialization.
        INSTANCE = new IntegerConverter();
    }
}
