package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

/**
 * Whether a field may, must or must not be given when an object is created, updated or
 * destroyed.
 */
public enum SoapAccessLevel {
    ALLOWED, NOT_ALLOWED, REQUIRED;

    /** The level as the service writes it, e.g. "NotAllowed". */
    public static SoapAccessLevel fromValue(String value) {
        return valueOf(value.trim().replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase());
    }

    /** The level of a name as name() gives it. */
    public static SoapAccessLevel fromString(String name) {
        return valueOf(name);
    }
}
