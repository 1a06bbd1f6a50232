/*
 * Turns a cell value into a GUID string, or null when the source type is refused or the content
 * does not form a GUID. Only character, binary and GUID sources are accepted; numeric, temporal,
 * interval and structured types are reported as unsupported. As in the sibling converters, convert
 * delegates to toGuid on the single shared instance, and the finest-level log records the outcome
 * under the "PxGUID" tag.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataItem;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.GuidFormat;

import java.util.UUID;

public class GuidConverter extends Converter {
    private static final GuidConverter INSTANCE;

    private GuidConverter() {
    }

    public static GuidConverter getInstance() {
        return INSTANCE;
    }

    public String toGuid(AbstractPhoenixSession context, Column metadata, DataValue value, long row, int column) {
        ColumnType sourceType = value.getValueType();
        DataItem scalar = null;
        String result = null;
        switch (sourceType) {
            case Row:
            case UDT:
            case Tuple:
            case Set:
            case List:
            case Map:
            case Hierarchy:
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
            case Date:
            case Time:
            case TimeWithTimeZone:
            case Timestamp:
            case TimestampWithTimeZone:
            case BigInt:
            case Bit:
            case Boolean:
            case Decimal:
            case Double:
            case Float:
            case Integer:
            case Numeric:
            case Position:
            case Real:
            case SmallInt:
            case TinyInt: {
                // The value is rendered to text only for the report.
                StringBuilder builder = new StringBuilder();
                value.appendTo(builder, true);
                reportUnsupportedConversion(metadata, sourceType, ColumnType.GUID, builder.toString());
                break;
            }
            case Char:
            case Clob:
            case LongVarChar:
            case NVarChar:
            case VarChar:
            case VarCharIgnoreCase: {
                scalar = (DataItem) value;
                String text = getStringValue(metadata, scalar);
                // A null string yields null with no report.
                if (text != null) {
                    // unwrap a guid'...' literal
                    if (text.length() > 5 && text.startsWith("guid'") && text.charAt(text.length() - 1) == '\'') {
                        // "guid'1b4e28ba-2fa1-11d2-883f-4f1f1c7e6f2c'" becomes the bare hyphenated
                        // text; "guid''" leaves an empty string, which the check below turns into
                        // a null result without a report.
                        text = text.substring(5, text.length() - 1);
                    }

                    try {
                        if (!text.isEmpty()) {
                            // UUID.fromString parses the hyphenated form and toString re-emits it
                            // in lowercase canonical form; a parse failure is reported as an
                            // unsupported conversion rather than a conversion error.
                            result = UUID.fromString(text).toString();
                        }
                    } catch (Exception e) {
                        reportUnsupportedConversion(metadata, sourceType, ColumnType.GUID, scalar.getData());
                    }
                }
                break;
            }
            case Binary:
            case Blob:
            case LongVarBinary:
            case VarBinary: {
                scalar = (DataItem) value;
                BinaryValue binary = (BinaryValue) scalar.getData();
                // A 16-byte payload converts directly; shorter ones are reported out of range and
                // yield null.
                if (binary.length() == 16L) {
                    result = GuidFormat.fromBytes(binary.getBytes());
                    break;
                }
                if (binary.length() < 16L) {
                    reportOutOfRange(metadata, sourceType, ColumnType.GUID, scalar.getData());
                    break;
                }
                // Longer payloads are still converted from the full byte array and returned, with
                // a truncation report that carries the produced GUID.
                result = GuidFormat.fromBytes(binary.getBytes());
                reportTruncation(metadata, sourceType, ColumnType.GUID, scalar.getData(), result, false);
                break;
            }
            case GUID:
                scalar = (DataItem) value;
                // A GUID payload is already a string and is returned as is.
                result = (String) scalar.getData();
                // 36 is the length of the hyphenated 32-hex-digit form; any other length is
                // reported out of range, but the string is still returned.
                if (result.length() != 36) {
                    reportOutOfRange(metadata, sourceType, ColumnType.GUID, scalar.getData());
                }
                break;
            default:
                // Other types give null without a report.
                break;
        }

        AsyncLogger logger = context.getLogBuilder();
        if (logger.isFinestLoggable()) {
            logConversion(logger, sourceType, scalar, value, result, "PxGUID");
        }

        return result;
    }

    @Override
    public Object convert(AbstractPhoenixSession context, Column metadata, DataValue value, long row, int column) {
        return this.toGuid(context, metadata, value, row, column);
    }

    static {
        // Created once at class initialization.
        INSTANCE = new GuidConverter();
    }
}
