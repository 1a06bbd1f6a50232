/*
 * Immutable triple of name, value and optional flag, read through package-private accessors.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

/** A pair of strings. Either string may be <code>null</code>. */
public class NamedValue {

    private final String name;
    private final String value;
    /**
     * Boxed so the two-argument constructor can leave it null, meaning not given, as distinct from
     * false.
     */
    private final Boolean flag;

    public NamedValue(String name, String value) {
        this.name = name;
        this.value = value;
        this.flag = null;
    }

    public NamedValue(String name, String value, boolean flag) {
        this.name = name;
        this.value = value;
        this.flag = flag;
    }

    String name() {
        return name;
    }

    String value() {
        return value;
    }

    Boolean getFlag() {
        return flag;
    }
}
