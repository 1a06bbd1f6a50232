package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert;

import java.math.BigDecimal;
import java.util.logging.Level;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.Diagnostic;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.TypedDataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;

/**
 * Base of the converters to one column type. A value that cannot be converted is reported as a
 * warning on the current session (column, source and target types, value) and the converter gives
 * null or the changed value.
 */
public abstract class ValueConverter implements Converter<Object> {

    /** SQL states of the warnings: data truncated, value out of range, invalid text, restricted type. */
    static final String STATE_TRUNCATED = "01004";
    static final String STATE_OUT_OF_RANGE = "22003";
    static final String STATE_INVALID = "22018";
    static final String STATE_UNSUPPORTED = "07006";

    protected ValueConverter() {
    }

    @Override
    public abstract Object convert(RestSession session, ColumnMetadata2 column, Value value, long row, int offset);

    private static void report(String state, ColumnMetadata2 column, String text) {
        String message = (column == null ? "" : "Column " + column.getName() + ": ") + text;
        SqlSession session = SqlSession.current();
        if (session != null) {
            session.addWarning(new Diagnostic(new SqlException(null, message, state, 0)));
        }
    }

    /** The conversion of this source type to the target is not supported; the value is dropped. */
    public static void reportUnsupportedConversion(ColumnMetadata2 column, DataType from, DataType to, Object value) {
        report(STATE_UNSUPPORTED, column, "Conversion from " + from + " to " + to + " is not supported: " + value);
    }

    /** The source text is no value of the target type; it is dropped. */
    public static void reportInvalidConversion(ColumnMetadata2 column, DataType from, DataType to, Object value) {
        report(STATE_INVALID, column, "Invalid " + from + " value for " + to + ": " + value);
    }

    /** The value has no meaning in the target type; it is dropped. */
    public static void reportInvalidValue(ColumnMetadata2 column, DataType from, DataType to, Object value) {
        reportInvalidConversion(column, from, to, value);
    }

    /** The value does not fit the target type's range; it is dropped. */
    public static void reportOverflow(ColumnMetadata2 column, DataType from, DataType to, Object value) {
        report(STATE_OUT_OF_RANGE, column, from + " value is out of range for " + to + ": " + value);
    }

    /** The source value could not be read as the target type; reason names the failure. */
    public static void reportConversionError(ColumnMetadata2 column, DataType from, DataType to, Object value, String reason) {
        report(STATE_INVALID, column, "Cannot convert " + from + " value to " + to + " (" + reason + "): " + value);
    }

    /** As reportConversionError, for readers outside the converters. */
    public static void reportError(ColumnMetadata2 column, DataType from, DataType to, Object value, String reason) {
        reportConversionError(column, from, to, value, reason);
    }

    /** The value was cut to fit the target: dropped when asNull, else changed to the result. */
    public static void reportTruncation(ColumnMetadata2 column, DataType from, DataType to, Object value, Object result, boolean asNull) {
        report(STATE_TRUNCATED, column, from + " value " + value + " converted to " + to
                + (asNull ? " was too long and set to null" : " was changed to " + result));
    }

    /** The value lost data (digits, bytes) in the conversion: dropped when asNull, else changed to the result. */
    public static void reportDataLoss(ColumnMetadata2 column, DataType from, DataType to, Object value, Object result, boolean asNull) {
        report(STATE_TRUNCATED, column, from + " value " + value + " converted to " + to
                + (asNull ? " lost data and was set to null" : " lost data and became " + result));
    }

    /** The item's value as text; null when it has none. */
    protected String getStringValue(ColumnMetadata2 column, TypedDataValue<?> item) {
        Object data = item.getData();
        if (data == null) {
            return null;
        }
        return data instanceof char[] ? new String((char[]) data) : data.toString();
    }

    /** True when the text starts with the prefix (any case) followed by a quoted literal, as in X'0A'. */
    protected boolean hasLiteralPrefix(CharSequence text, String prefix) {
        int n = prefix.length();
        return text.length() > n + 1 && text.charAt(n) == '\'' && text.charAt(text.length() - 1) == '\''
                && text.subSequence(0, n).toString().equalsIgnoreCase(prefix);
    }

    /** True when the decimal has no fractional part. */
    protected boolean isWholeNumber(BigDecimal value) {
        return value.signum() == 0 || value.scale() <= 0 || value.stripTrailingZeros().scale() <= 0;
    }

    /** Zone offset of the session's dates, in seconds. */
    protected int getTimeZone(RestSession session) {
        return StringUtils.TIME_ZONE.getRawOffset() / 1000;
    }

    /** A decimal's precision is enforced unless DecimalRoundingMethod is Keep (index 0). */
    protected boolean isPrecisionEnforced(RestSession session) {
        Integer method = session.getOptions().getInteger("DecimalRoundingMethod");
        return method == null || method.intValue() != 0;
    }

    /** A decimal that a double cannot hold exactly is reported when DecimalRoundingMethod is Error (3). */
    protected boolean isPrecisionLossReported(RestSession session) {
        Integer method = session.getOptions().getInteger("DecimalRoundingMethod");
        return method != null && method.intValue() == 3;
    }

    /** Logs one conversion at FINEST: source type, source value and result, under the source name. */
    protected void logConversion(LogBuilder log, DataType from, TypedDataValue<?> item, Value value, String result, String source) {
        log.startLogMessage("Conversion")
                .addLogPair("from", from)
                .addLogPair("value", item != null ? item.getData() : value.appendJson(new StringBuilder(), false))
                .addLogPair("result", result)
                .log(Level.FINEST, source);
    }
}
