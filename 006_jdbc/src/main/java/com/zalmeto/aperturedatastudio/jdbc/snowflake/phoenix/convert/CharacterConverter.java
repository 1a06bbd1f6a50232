package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataItem;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

/**
 * Converter of the character types: any value as its text. Text longer than the column's length
 * follows StringTruncationMethod: 0 Keep, 1 AsNull (reported), 2 Truncate (reported), 3 Error
 * (9958 with the actual and allowed lengths, as for binary values).
 */
public class CharacterConverter extends Converter {
    private static final CharacterConverter INSTANCE = new CharacterConverter();

    private CharacterConverter() {
    }

    public static CharacterConverter getInstance() {
        return INSTANCE;
    }

    public String convertString(AbstractPhoenixSession session, Column column, DataValue value, long size, int scale) {
        ColumnType valueType = value.getValueType();
        DataItem<?> dataItem = value instanceof DataItem ? (DataItem<?>) value : null;
        String text = dataItem != null && valueType != ColumnType.Raw ? getStringValue(column, dataItem)
                : value.appendTo(new StringBuilder(), false).toString();
        if (text != null && size > 0L && text.length() > size) {
            Integer method = session.getOptions().getInteger("StringTruncationMethod");
            switch (method == null ? 0 : method.intValue()) {
                case 1:
                    reportTruncation(column, valueType, ColumnType.VarChar, text, null, true);
                    text = null;
                    break;
                case 2: {
                    String cut = text.substring(0, (int) size);
                    reportTruncation(column, valueType, ColumnType.VarChar, text, cut, false);
                    text = cut;
                    break;
                }
                case 3:
                    throw PhoenixErrorFactory.createErrorWithArgs(9958, Long.valueOf(text.length()), Long.valueOf(size));
                default:
                    break;
            }
        }
        AsyncLogger logger = session.getLogBuilder();
        if (logger.isFinestLoggable()) {
            logConversion(logger, valueType, dataItem, value, text, "PxString");
        }
        return text;
    }

    @Override
    public Object convert(AbstractPhoenixSession session, Column column, DataValue value, long size, int scale) {
        return convertString(session, column, value, size, scale);
    }
}
