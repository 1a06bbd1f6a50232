package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataItem;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.IntSeconds;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.LongSeconds;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;

/**
 * Singleton converter that turns a value into an IntSeconds time of day. A timestamp keeps only
 * its time of day; text is parsed with the column's formatting.
 */
public class TimeConverter extends Converter {
    private static final TimeConverter INSTANCE = new TimeConverter();
    private static final long DAY_SECONDS = 86400L;

    private TimeConverter() {
    }

    public static TimeConverter getInstance() {
        return INSTANCE;
    }

    private static IntSeconds timeOfDay(LongSeconds timestamp) {
        return ValueConverter.timeOf((int) Math.floorMod(timestamp.getSeconds(), DAY_SECONDS), timestamp.getNanos());
    }

    public IntSeconds convertTime(AbstractPhoenixSession session, Column column, DataValue value, long size, int scale) {
        ColumnType valueType = value.getValueType();
        DataItem<?> dataItem = null;
        IntSeconds result = null;
        switch (valueType) {
            case Time:
            case TimeWithTimeZone:
                dataItem = (DataItem<?>) value;
                result = (IntSeconds) dataItem.getData();
                break;
            case Timestamp:
            case TimestampWithTimeZone:
                dataItem = (DataItem<?>) value;
                result = timeOfDay((LongSeconds) dataItem.getData());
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
                        // 92 is the JDBC type code for TIME.
                        LongSeconds parsed = parseDateTime(column, text, 92);
                        result = parsed == null ? null : timeOfDay(parsed);
                    } catch (Exception e) {
                        reportConversionError(column, valueType, ColumnType.Time, text, e.getClass().getSimpleName());
                    }
                }
                break;
            }
            default: {
                StringBuilder builder = new StringBuilder();
                value.appendTo(builder, true);
                reportUnsupportedConversion(column, valueType, ColumnType.Time, builder.toString());
                break;
            }
        }
        AsyncLogger logger = session.getLogBuilder();
        if (logger.isFinestLoggable()) {
            logConversion(logger, valueType, dataItem, value, result == null ? null : result.toString(), "PxTime");
        }
        return result;
    }

    @Override
    public Object convert(AbstractPhoenixSession session, Column column, DataValue value, long size, int scale) {
        return convertTime(session, column, value, size, scale);
    }
}
