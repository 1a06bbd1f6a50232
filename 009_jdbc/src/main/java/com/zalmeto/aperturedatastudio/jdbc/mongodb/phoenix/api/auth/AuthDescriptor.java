package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.HttpMethod;

/** An authorization specifier, optionally starting with an HTTP method. */
public class AuthDescriptor {

    /** The HTTP method, or null if none was given. */
    public final HttpMethod type;
    /** The part of the spec that comes after the type, if any. */
    public final String value;

    public AuthDescriptor(String source) {
        // When the source starts with a method, the value skips the method name and one separator
        // character. For example, "POST /login" gives "/login".
        type = HttpMethod.fromRequestLine(source);
        if (type == null) {
            value = source;
        } else {
            value = source.substring(type.name().length() + 1);
        }
    }

    public AuthDescriptor(HttpMethod type, String value) {
        this.type = type;
        this.value = value;
    }
}
