/*
 * Builds a fixed header value once in acquireToken, keeps it in token, and copies it onto each
 * non-LOGIN request in applyAuth. renewToken simply runs acquireToken again, and clearToken drops
 * the value, so isTokenMissing turns true until the next acquire. No state depends on responses.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.SecretChars;

/**
 * {@link AuthScheme} implementation for HTTP Basic.
 */

public class BasicAuthScheme implements AuthScheme {
    private final String name;
    private final String prefix;
    private final String headerName;
    private final String[] values;
    private final String[] propertyNames;
    private String token;

    @Deprecated
    public BasicAuthScheme(String name, String prefix, String headerName, String[] values, String[] propertyNames, String loginUri) {
        this(name, prefix, headerName, values, propertyNames);
    }

    public BasicAuthScheme(String name, String prefix, String headerName, String[] values, String[] propertyNames) {
        this.name = name;
        this.prefix = prefix;
        this.headerName = headerName;
        this.values = values;
        this.propertyNames = propertyNames;
    }

    @Override
    public AuthType getType() {
        return AuthType.Basic;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String[] getPropertyNames() {
        return this.propertyNames;
    }

    @Override
    public boolean isPreemptive() {
        return true;
    }

    @Override
    public boolean isStateful() {
        return false;
    }

    /**
     * The SecurityToken option is read only when no values pattern was configured. If it is null
     * or empty, the value is built from getTokenParts instead.
     */
    @Override
    public void acquireToken(AuthInfoBuilder h) {
        char[] chars = null;
        if (this.values == null) {
            chars = h.getOptions().getChars("SecurityToken");
        }

        if (StringUtils.isEmpty(chars)) {
            chars = SecretChars.toChars(h.buildStringFromPattern(this.getTokenParts()));
        }

        StringBuilder token = new StringBuilder();
        // A null prefix becomes "Basic ". A configured prefix is used as given, so it must carry
        // its own trailing space.
        token.append(this.prefix == null ? "Basic " : this.prefix);
        // The characters are appended as they are; this method adds no encoding of its own.
        token.append(chars);
        this.token = token.toString();
    }

    @Override
    public void renewToken(AuthInfoBuilder h) {
        this.acquireToken(h);
    }

    @Override
    public void clearToken(AuthInfoBuilder h) {
        this.token = null;
    }

    @Override
    public boolean isTokenMissing() {
        return this.token == null;
    }

    @Override
    public void applyAuth(AuthInfoBuilder h, HttpRequestBase request, RequestType type) {
        // The header name is resolved in order: the constructor argument, then the AuthHeader
        // option, then "Authorization" if the result is blank.
        String name = this.headerName;
        if (name == null) {
            name = h.getOptions().getString("AuthHeader");
        }

        if (StringUtils.isBlank(name)) {
            name = "Authorization";
        }

        // LOGIN requests never get the header. Before acquireToken runs, or after clearToken, the
        // token is null and nothing is set.
        if (type != RequestType.LOGIN && this.token != null) {
            request.setHeader(name, this.token);
        }

    }

    @Override
    public void handleResponse(HttpResponse response, RequestType type) {
    }

    public String[] getTokenParts() {
        return this.values == null ? DEFAULT_VALUES : this.values;
    }

    /**
     * Default pattern handed to buildStringFromPattern: User, then a quoted ':' element, then
     * Password.
     */
    private static final String[] DEFAULT_VALUES = new String[]{"User", "':'", "Password"};
}
