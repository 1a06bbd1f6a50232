package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool;

/**
 * Values of the schema tool's XML attributes.
 */
public final class XmlValues {

    private XmlValues() {
    }

    /** The value, or null when it is null or empty, as an absent attribute. */
    public static String normalize(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
