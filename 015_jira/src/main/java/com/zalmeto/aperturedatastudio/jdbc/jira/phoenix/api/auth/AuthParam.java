/*
 * Holds one name and value for an AuthScheme, plus a quoted flag that is a nullable Boolean. The
 * two-argument constructor leaves the flag null, so a caller can tell "not specified" apart from
 * an explicit true or false.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth;

/**
 * Represents a parameter configuration for an {@link AuthScheme}.
 */

public class AuthParam {
    private final String name;
    private final String value;
    private final Boolean quoted;

    public AuthParam(String name, String value) {
        this.name = name;
        this.value = value;
        this.quoted = null;
    }

    public AuthParam(String name, String value, boolean quoted) {
        this.name = name;
        this.value = value;
        this.quoted = quoted;
    }

    String name() {
        return this.name;
    }

    String value() {
        return this.value;
    }

    Boolean isQuoted() {
        return this.quoted;
    }
}
