package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataItem;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.LongSeconds;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.DateTimeHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.logging.Level;

/**
 * Base of the converters to one column type. A value that cannot be converted is reported as a
 * warning on the current session (with the column, the source and target types and the value) and
 * the converter gives null or the changed value.
 */
public abstract class Converter implements ValueConverter<Object> {

    /** SQL states of the warnings: data truncated, value out of range, invalid text, restricted type. */
    static final String STATE_TRUNCATED = "01004";
    static final String STATE_OUT_OF_RANGE = "22003";
    static final String STATE_INVALID = "22018";
    static final String STATE_UNSUPPORTED = "07006";

    protected Converter() {
    }

    @Override
    public abstract Object convert(AbstractPhoenixSession session, Column column, DataValue value, long precision, int scale);

    private static void report(String state, Column column, String text) {
        String message = (column == null ? "" : "Column " + column.getName() + ": ") + text;
        Session session = Session.current();
        if (session != null) {
            session.addWarning(ExceptionFactory.createException(message, state, 0));
        }
    }

    /** The conversion of this source type to the target is not supported; the value is dropped. */
    public static void reportUnsupportedConversion(Column column, ColumnType from, ColumnType to, Object value) {
        report(STATE_UNSUPPORTED, column, "Conversion from " + from + " to " + to + " is not supported: " + value);
    }

    /** The value has no meaning in the target type; it is dropped. */
    public static void reportInvalidValue(Column column, ColumnType from, ColumnType to, Object value) {
        report(STATE_INVALID, column, "Invalid " + from + " value for " + to + ": " + value);
    }

    /** The value does not fit the target type's range; it is dropped. */
    public static void reportOutOfRange(Column column, ColumnType from, ColumnType to, Object value) {
        report(STATE_OUT_OF_RANGE, column, from + " value is out of range for " + to + ": " + value);
    }

    /** Text of the source value could not be read as the target type; reason names the failure. */
    public static void reportConversionError(Column column, ColumnType from, ColumnType to, Object value, String reason) {
        report(STATE_INVALID, column, "Cannot convert " + from + " value to " + to + " (" + reason + "): " + value);
    }

    /**
     * The value lost data in the conversion: dropped when asNull, else changed to the result.
     */
    public static void reportTruncation(Column column, ColumnType from, ColumnType to, Object value, Object result, boolean asNull) {
        report(STATE_TRUNCATED, column, from + " value " + value + " converted to " + to
                + (asNull ? " was too long and set to null" : " was changed to " + result));
    }

    /** The item's value as text; null when it has none. */
    protected String getStringValue(Column column, DataItem<?> item) {
        Object data = item.getData();
        if (data == null) {
            return null;
        }
        return data instanceof char[] ? new String((char[]) data) : data.toString();
    }

    /** Text parsed as a date-time of the JDBC type (92 TIME, 93 TIMESTAMP) with the column's formatting, if any. */
    protected LongSeconds parseDateTime(Column column, String text, int jdbcType) throws ParseException {
        String format = null;
        boolean flag = false;
        if (column != null) {
            NativeColumn definition = (NativeColumn) column.getDefinition();
            format = definition.getFormatting();
            flag = definition.isFlag27();
        }
        return DateTimeHandler.parseTimestamp(text, jdbcType, format, flag);
    }

    /** True when the text starts with the prefix (any case) followed by a quote, as in X'0A'. */
    protected boolean hasLiteralPrefix(CharSequence text, String prefix) {
        int n = prefix.length();
        return text.length() > n + 1 && text.charAt(n) == '\'' && text.charAt(text.length() - 1) == '\''
                && text.subSequence(0, n).toString().equalsIgnoreCase(prefix);
    }

    /** True when the decimal has no fractional part. */
    protected boolean isIntegral(BigDecimal value) {
        return value.signum() == 0 || value.scale() <= 0 || value.stripTrailingZeros().scale() <= 0;
    }

    /** Zone offset of the session's dates, in seconds. */
    protected int getTimeZone(AbstractPhoenixSession session) {
        return StringUtils.TIME_ZONE.getRawOffset() / 1000;
    }

    /** A decimal's precision is checked unless DecimalRoundingMethod is Keep (index 0). */
    protected boolean isTruncationCheckEnabled(AbstractPhoenixSession session) {
        Integer method = session.getOptions().getInteger("DecimalRoundingMethod");
        return method == null || method.intValue() != 0;
    }

    /** A decimal that a double cannot hold exactly is reported when DecimalRoundingMethod is Error (3). */
    protected boolean isStrictPrecision(AbstractPhoenixSession session) {
        Integer method = session.getOptions().getInteger("DecimalRoundingMethod");
        return method != null && method.intValue() == 3;
    }

    /** Logs one conversion at FINEST: source type, source value and result, under the source name. */
    protected void logConversion(AsyncLogger logger, ColumnType from, DataItem<?> item, DataValue value, String result, String source) {
        logger.startLogMessage("Conversion")
                .addLogPair("from", from)
                .addLogPair("value", item != null ? item.getData() : value.appendTo(new StringBuilder(), false))
                .addLogPair("result", result)
                .log(Level.FINEST, source);
    }
}
