package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

/**
 * The metadata's Cardinality, the number of objects on one side of a relationship.
 */
public enum Cardinality {
    ONE, ZERO_OR_MORE;

    /** The constant of a value as the service writes it, e.g. "ZeroOrMore" gives ZERO_OR_MORE. */
    public static Cardinality fromValue(String value) {
        String key = value.trim().replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase();
        return valueOf(key);
    }
}
