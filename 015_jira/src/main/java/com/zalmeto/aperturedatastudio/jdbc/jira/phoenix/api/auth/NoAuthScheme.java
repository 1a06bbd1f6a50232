/*
 * Leaves requests untouched. It has the fixed name "none", type None, no property names, and is
 * neither preemptive nor stateful. Every token and request hook is empty, and isTokenMissing
 * returns false, so this scheme never reports that it needs a token.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;

/**
 * No-op {@link AuthScheme} implementation.
 */

public class NoAuthScheme implements AuthScheme {
    @Override
    public String getName() {
        return "none";
    }

    @Override
    public AuthType getType() {
        return AuthType.None;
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
}
