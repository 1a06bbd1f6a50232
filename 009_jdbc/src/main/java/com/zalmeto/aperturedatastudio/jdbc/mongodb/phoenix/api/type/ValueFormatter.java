package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Base64;

/**
 * Display text of column values. Null values display as null.
 */
public final class ValueFormatter {

    private ValueFormatter() {
    }

    public static String format(Integer value) {
        return value == null ? null : value.toString();
    }

    public static String format(Long value) {
        return value == null ? null : value.toString();
    }

    public static String formatInteger(Integer value) {
        return format(value);
    }

    /** Text as it is. */
    public static String toString(String value) {
        return value;
    }

    public static String formatDouble(Double value) {
        return value == null ? null : value.toString();
    }

    public static String formatDecimal(BigDecimal value) {
        return value == null ? null : value.toPlainString();
    }

    public static String decimalToString(BigDecimal value) {
        return formatDecimal(value);
    }

    /** The bytes in base 16 (hex digits) or base 64. */
    public static String formatBinary(BinaryValue value, int base) {
        if (value == null) {
            return null;
        }
        return base == 64 ? Base64.getEncoder().encodeToString(value.getBytes()) : Hex.toHex(value.getBytes());
    }

    /** The bytes of a bit value as hex digits. */
    public static String formatBitValue(BinaryValue value) {
        return value == null ? null : Hex.toHex(value.getBytes());
    }

    /** A date as yyyy-MM-dd. */
    public static String formatLong(LongValue value) {
        return value == null ? null : value.asString();
    }

    /** A timestamp as yyyy-MM-dd HH:mm:ss with the fraction digits its nanos need. */
    public static String timestampToString(LongValue value) {
        if (value == null) {
            return null;
        }
        LocalDateTime t = LocalDateTime.ofEpochSecond(value.getSeconds() + value.getZone(), 0, ZoneOffset.UTC);
        return String.format("%s %02d:%02d:%02d", t.toLocalDate(), t.getHour(), t.getMinute(), t.getSecond())
                + fraction(value.getNanos());
    }

    public static String formatValue(LongValue value) {
        return timestampToString(value);
    }

    public static String formatTime(IntValue value) {
        return value == null ? null : value.toTimeString();
    }

    /** At most maxLength characters of the text. */
    public static String truncate(String value, int maxLength) {
        return value == null || value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    public static String formatDisplay(String value, int maxLength) {
        return truncate(value, maxLength);
    }

    /** ".fffffffff" without trailing zeros; empty for 0. */
    static String fraction(int nanos) {
        if (nanos == 0) {
            return "";
        }
        String f = String.format("%09d", nanos);
        int end = f.length();
        while (f.charAt(end - 1) == '0') {
            end--;
        }
        return "." + f.substring(0, end);
    }
}
