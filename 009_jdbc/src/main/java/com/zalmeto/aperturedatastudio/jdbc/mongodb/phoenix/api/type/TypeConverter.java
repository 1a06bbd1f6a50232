package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

/**
 * Integer text without exceptions: text that makes no number gives -1.
 */
public final class TypeConverter {

    private TypeConverter() {
    }

    /** The decimal number text stands for, or -1 for null, empty or non-numeric text. */
    public static int parseInt(String text) {
        if (text == null) {
            return -1;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
