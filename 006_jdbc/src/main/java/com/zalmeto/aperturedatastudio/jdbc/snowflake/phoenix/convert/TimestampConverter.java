package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataItem;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.LongSeconds;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;

/**
 * Singleton converter that turns a value into a LongSeconds timestamp. BigInt is taken as
 * milliseconds, Integer and the other numbers as seconds; text is parsed with the column's
 * formatting.
 */
public class TimestampConverter extends Converter {
    private static final TimestampConverter INSTANCE = new TimestampConverter();

    private TimestampConverter() {
    }

    public static TimestampConverter getInstance() {
        return INSTANCE;
    }

    public LongSeconds convertTimestamp(AbstractPhoenixSession session, Column column, DataValue value, long size, int scale) {
        ColumnType valueType = value.getValueType();
        DataItem<?> dataItem = null;
        LongSeconds result = null;
        switch (valueType) {
            case Date:
            case Timestamp:
            case TimestampWithTimeZone:
                dataItem = (DataItem<?>) value;
                result = (LongSeconds) dataItem.getData();
                break;
            case BigInt:
                dataItem = (DataItem<?>) value;
                result = ValueConverter.timestampFromMillis((Long) dataItem.getData());
                break;
            case Integer:
                dataItem = (DataItem<?>) value;
                result = ValueConverter.timestampFromMillis(((Integer) dataItem.getData()) * 1000L);
                break;
            case Double:
            case Float:
            case Real:
            case Decimal:
            case Numeric:
                dataItem = (DataItem<?>) value;
                try {
                    result = ValueConverter.timestampFromMillis((long) (1000.0D * Double.parseDouble(dataItem.getData().toString())));
                } catch (Exception e) {
                    reportConversionError(column, valueType, ColumnType.Timestamp, dataItem.getData(), e.getClass().getSimpleName());
                }
                break;
            case Char:
            case LongVarChar:
            case NVarChar:
            case VarChar:
            case VarCharIgnoreCase:
            case Clob: {
                dataItem = (DataItem<?>) value;
                String text = getStringValue(column, dataItem);
                if (!StringUtils.isNullOrEmpty(text)) {
                    try {
                        // 93 is the JDBC type code for TIMESTAMP.
                        result = parseDateTime(column, text, 93);
                    } catch (Exception e) {
                        reportConversionError(column, valueType, ColumnType.Timestamp, text, e.getClass().getSimpleName());
                    }
                }
                break;
            }
            default: {
                StringBuilder builder = new StringBuilder();
                value.appendTo(builder, true);
                reportUnsupportedConversion(column, valueType, ColumnType.Timestamp, builder.toString());
                break;
            }
        }
        AsyncLogger logger = session.getLogBuilder();
        if (logger.isFinestLoggable()) {
            logConversion(logger, valueType, dataItem, value, result == null ? null : result.toString(), "PxTimestamp");
        }
        return result;
    }

    @Override
    public Object convert(AbstractPhoenixSession session, Column column, DataValue value, long size, int scale) {
        return convertTimestamp(session, column, value, size, scale);
    }
}
