package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

/**
 * Nested field mode for JSON objects and/or arrays.
 */
public enum MappingMode {
    /** No nested field support. */
    None("none"),
    /** Replace nested values with a text value in the containing column. */
    Replace("replace"),
    /** Represented using JSON formatted text. */
    Json("json");

    /** Internal value. */
    private final String value;

    MappingMode(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Gives the lowercase value that fromString matches against.
        return value;
    }

    /**
     * Convert an input string to a mapping mode.
     *
     * @param value
     *            Input value.
     * @return An appropriate mode. Defaults to None if invalid.
     */
    public static MappingMode fromString(String value) {
        // Matching is exact and case-sensitive against the lowercase values, so "Json" or null
        // give None.
        for (MappingMode mode : values()) {
            if (mode.toString().equals(value)) {
                return mode;
            }
        }
        return MappingMode.None;
    }
}
