package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.HttpMethod;

public class AuthUri {
    public final HttpMethod scheme;
    public final String uri;

    /**
     * When HttpMethod.fromUri yields a scheme, uri drops that scheme's name plus one following
     * character. Otherwise the whole string is kept.
     */
    public AuthUri(String uri) {
        this.scheme = HttpMethod.fromUri(uri);
        if (this.scheme == null) {
            this.uri = uri;
        } else {
            this.uri = uri.substring(this.scheme.name().length() + 1);
        }

    }

    public AuthUri(HttpMethod scheme, String uri) {
        this.scheme = scheme;
        this.uri = uri;
    }
}
