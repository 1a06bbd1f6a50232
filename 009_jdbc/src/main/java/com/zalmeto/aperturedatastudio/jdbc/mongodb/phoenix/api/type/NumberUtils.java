package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

public final class NumberUtils {

    private NumberUtils() {
    }

    /** value in radix, left-padded with zeros to width digits. */
    public static String toPaddedString(int value, int radix, int width) {
        String digits = Integer.toString(value, radix);
        StringBuilder sb = new StringBuilder(Math.max(width, digits.length()));
        for (int i = digits.length(); i < width; i++) {
            sb.append('0');
        }
        return sb.append(digits).toString();
    }

    /** The len digits of s at start read in radix, or -1 when they are not all digits. */
    public static int parseIntRange(int radix, String s, int start, int len) {
        if (start < 0 || start + len > s.length()) {
            return -1;
        }
        int value = 0;
        for (int i = start; i < start + len; i++) {
            int d = Character.digit(s.charAt(i), radix);
            if (d < 0) {
                return -1;
            }
            value = value * radix + d;
        }
        return value;
    }

    /** s as a decimal int, or -1 when it is not one. */
    public static int toInt(String s) {
        try {
            return s == null ? -1 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
