package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ByteArrayValue;

import java.math.BigDecimal;
import java.util.Base64;

/**
 * The canonical text of values, as written to logs, summaries and the service: numbers in plain
 * digits, dates and times as yyyy-MM-dd HH:mm:ss and HH:mm:ss with their fraction, binary values as
 * hex or Base64. The forms with a limit keep at most that many characters. Null stays null.
 */
public final class ValueFormatter {
    private ValueFormatter() {
    }

    /** The first max characters of the text. */
    public static String limit(String text, int max) {
        return text == null || text.length() <= max ? text : text.substring(0, max);
    }

    /** As limit, ending in "..." when characters were dropped. */
    public static String abbreviate(String text, int max) {
        return text == null || text.length() <= max ? text : text.substring(0, Math.max(0, max - 3)) + "...";
    }

    public static String format(Number value) {
        return value == null ? null : value.toString();
    }

    /** The bytes as upper-case hex, at most max characters. */
    public static String format(BinaryValue value, int max) {
        return value == null ? null : limit(HexCodec.toHex(value.getBytes()), max);
    }

    /** The bytes in Base64, at most max characters. */
    public static String formatBase64(BinaryValue value, int max) {
        return value == null ? null : limit(Base64.getEncoder().encodeToString(value.getBytes()), max);
    }

    /** The bits as 0 and 1, most significant first: the bit length of a bit value, else eight per byte. */
    public static String formatBits(BinaryValue value) {
        if (value == null) {
            return null;
        }
        byte[] bytes = value.getBytes();
        long bits = value instanceof ByteArrayValue ? ((ByteArrayValue) value).bitLength() : 8L * bytes.length;
        StringBuilder sb = new StringBuilder((int) bits);
        for (int i = 0; i < bits; i++) {
            sb.append((bytes[i / 8] >> (7 - i % 8) & 1) == 0 ? '0' : '1');
        }
        return sb.toString();
    }

    public static String formatDecimal(BigDecimal value) {
        return value == null ? null : value.toPlainString();
    }

    public static String decimalToString(BigDecimal value) {
        return formatDecimal(value);
    }

    /** yyyy-MM-dd HH:mm:ss and the fraction. */
    public static String timestampToString(LongSeconds value) {
        return value == null ? null : value.formatFraction();
    }

    public static String toDisplayString(LongSeconds value) {
        return timestampToString(value);
    }

    /** HH:mm:ss and the fraction. */
    public static String toText(IntSeconds value) {
        return value == null ? null : value.formatFraction();
    }
}
