package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataItem;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BoxedValues;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

import java.math.BigDecimal;

/**
 * The private constructor plus the static INSTANCE keep one stateless converter shared by all
 * callers.
 */
public class DoubleConverter extends Converter {
    private static final DoubleConverter INSTANCE;

    private DoubleConverter() {
    }

    public static DoubleConverter getInstance() {
        return INSTANCE;
    }

    /**
     * scalar is assigned only in branches that read a payload, so for refused and unmatched types
     * it is still null when passed to logConversion.
     */
    public Double toDouble(AbstractPhoenixSession context, Column metadata, DataValue value, long row, int column) {
        ColumnType sourceType = value.getValueType();
        DataItem scalar = null;
        Double result = null;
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
            case Position:
            case Time:
            case TimeWithTimeZone:
            case Timestamp:
            case TimestampWithTimeZone: {
                // The value is rendered to text only so the report can show it; no conversion is
                // attempted.
                StringBuilder builder = new StringBuilder();
                value.appendTo(builder, true);
                reportUnsupportedConversion(metadata, sourceType, ColumnType.Double, builder.toString());
                break;
            }
            case BigInt: {
                scalar = (DataItem) value;
                long longValue = (Long) scalar.getData();
                // Longs up to 2^53 in magnitude convert exactly; 9007199254740993 becomes
                // 9007199254740992.0, whose cast back differs, so the check below reports
                // truncation and leaves null.
                double converted = (double) longValue;
                // a long that does not survive the round trip lost precision
                if ((long) converted != longValue) {
                    reportTruncation(metadata, sourceType, ColumnType.Double, scalar.getData(), Double.valueOf(converted), false);
                    break;
                }
                result = converted;
                break;
            }
            case Bit:
            case Boolean:
                scalar = (DataItem) value;
                // true becomes 1.0 and false the shared zero constant.
                result = ((Boolean) scalar.getData()).booleanValue() ? new Double(1.0D) : BoxedValues.DOUBLE_ZERO;
                break;
            case Char:
            case Clob:
            case LongVarChar:
            case NVarChar:
            case VarChar:
            case VarCharIgnoreCase: {
                scalar = (DataItem) value;
                // A null string makes the branch return null without any report.
                String text = getStringValue(metadata, scalar);
                if (text != null) {
                    int length = text.length();
                    // drop a trailing 'd' or 'f' literal suffix
                    if (length > 0 && (text.charAt(length - 1) == 'd' || text.charAt(length - 1) == 'f')) {
                        // "1.5d" becomes "1.5"; an empty string skips the trim, then fails to
                        // parse and reaches the conversion error below.
                        text = text.substring(0, length - 1);
                    }
                    try {
                        result = Double.parseDouble(text);
                    } catch (Exception e) {
                        result = null;
                        // The caught exception's class name, such as NumberFormatException for
                        // "abc", is passed as the error detail.
                        reportConversionError(metadata, sourceType, ColumnType.Double, scalar.getData(), e.getClass().getSimpleName());
                    }
                }
                break;
            }
            case Decimal:
            case Numeric: {
                scalar = (DataItem) value;
                BigDecimal decimal = (BigDecimal) scalar.getData();
                // Magnitudes beyond the double range come out as an infinity, which the check
                // below routes to the out-of-range report.
                double doubleValue = decimal.doubleValue();
                if (doubleValue != Double.NEGATIVE_INFINITY && doubleValue != Double.POSITIVE_INFINITY) {
                    // new BigDecimal(double) holds the exact binary value, so a decimal such as
                    // 0.1 compares unequal; that inexact result is refused as truncation only when
                    // the session asks for strict precision, otherwise the nearest double is
                    // returned.
                    if (decimal.compareTo(new BigDecimal(doubleValue)) != 0 && isStrictPrecision(context)) {
                        reportTruncation(metadata, sourceType, ColumnType.Double, scalar.getData(), decimal, false);
                        break;
                    }
                    result = doubleValue;
                    break;
                }
                reportOutOfRange(metadata, sourceType, ColumnType.Double, scalar.getData());
                break;
            }
            case Double:
            case Float:
            case Real:
                scalar = (DataItem) value;
                // The payload is read as a Double even for Float and Real sources and returned
                // unchanged.
                result = (Double) scalar.getData();
                break;
            case Integer:
            case SmallInt:
            case TinyInt:
                scalar = (DataItem) value;
                // Small integer types carry an Integer payload, which widens to double without
                // loss.
                result = (double) ((Integer) scalar.getData()).intValue();
                break;
            default:
                // Types not listed fall through with a null result and no report.
                break;
        }

        AsyncLogger logger = context.getLogBuilder();
        if (logger.isFinestLoggable()) {
            logConversion(logger, sourceType, scalar, value, result == null ? null : result.toString(), "PxDouble");
        }

        return result;
    }

    @Override
    public Object convert(AbstractPhoenixSession context, Column metadata, DataValue value, long row, int column) {
        return this.toDouble(context, metadata, value, row, column);
    }

    static {
        // The single instance is created when the class is initialized.
        INSTANCE = new DoubleConverter();
    }
}
