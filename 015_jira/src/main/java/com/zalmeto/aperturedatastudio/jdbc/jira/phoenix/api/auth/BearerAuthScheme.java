/*
 * Carries only a name and reports type OAuth2 with no property names. Each lifecycle and request
 * hook is empty and isTokenMissing returns false, so this class never writes a header itself. The
 * fixed "Bearer " prefix and "Authorization" header name are only exposed through the two getters.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;

public class BearerAuthScheme implements AuthScheme {
    private final String name;

    public BearerAuthScheme(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public AuthType getType() {
        return AuthType.OAuth2;
    }

    @Override
    public String[] getPropertyNames() {
        return NO_VALUES;
    }

    @Override
    public boolean isPreemptive() {
        return false;
    }

    @Override
    public boolean isStateful() {
        return false;
    }

    @Override
    public void acquireToken(AuthInfoBuilder h) {
    }

    @Override
    public void renewToken(AuthInfoBuilder h) {
    }

    @Override
    public void clearToken(AuthInfoBuilder h) {
    }

    @Override
    public boolean isTokenMissing() {
        return false;
    }

    @Override
    public void applyAuth(AuthInfoBuilder h, HttpRequestBase request, RequestType type) {
    }

    @Override
    public void handleResponse(HttpResponse response, RequestType type) {
    }

    /**
     * Includes the trailing space, so a token can be appended to it directly.
     */
    public String getPrefix() {
        return "Bearer ";
    }

    public String getHeaderName() {
        return "Authorization";
    }
}
