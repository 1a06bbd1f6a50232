package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

/**
 * The metadata's Navigability, the direction a relationship can be followed in.
 */
public enum Navigability {
    INCOMING, OUTGOING;

    /** The constant of a value as the service writes it, e.g. "ZeroOrMore" gives ZERO_OR_MORE. */
    public static Navigability fromValue(String value) {
        String key = value.trim().replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase();
        return valueOf(key);
    }
}
