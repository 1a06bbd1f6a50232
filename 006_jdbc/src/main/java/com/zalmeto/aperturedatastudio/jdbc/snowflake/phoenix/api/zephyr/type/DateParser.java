package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;

import java.text.ParseException;

/**
 * Date-time columns whose formatting is a PHP-style date format: values are read with
 * DateType.parseDate, or as ISO text when the column has no formatting.
 */
public class DateParser extends DateType {

    public static final DateParser INSTANCE = new DateParser();

    /** Milliseconds of the text read with the PHP-style format. */
    public static long parseMillis(String text, AbstractPhoenixSession session, String format) throws ParseException {
        return parseDate(text, session, format);
    }

    @Override
    public Object parseObject(Object value, Object column, Object session) throws PhoenixException {
        return parseDateValue(value, (NativeColumn) column, (AbstractPhoenixSession) session);
    }
}
