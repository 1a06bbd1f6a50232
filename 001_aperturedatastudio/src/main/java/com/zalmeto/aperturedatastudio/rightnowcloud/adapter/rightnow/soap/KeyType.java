package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

/**
 * The metadata's KeyType, the kind of key a relationship joins on.
 */
public enum KeyType {
    PRIMARY, PRIMARY_COMPOSITE, FOREIGN_RELATION, FOREIGN_AGGREGATION, FOREIGN_COMPOSITION;

    /** The constant of a value as the service writes it, e.g. "ZeroOrMore" gives ZERO_OR_MORE. */
    public static KeyType fromValue(String value) {
        String key = value.trim().replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase();
        return valueOf(key);
    }
}
