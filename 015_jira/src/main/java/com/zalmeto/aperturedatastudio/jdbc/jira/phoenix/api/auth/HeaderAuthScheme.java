/*
 * Sends a raw token, with no prefix, in a header. acquireToken takes the token from the configured
 * pattern, or from the SecurityToken option and then the Password option. applyAuth resolves the
 * header name at call time and sets the token on non-LOGIN requests. renewToken repeats the
 * acquire, and clearToken empties the token until the next acquire.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.JsonHelper;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.PagingInfo;

/**
 * {@link AuthScheme} implementation dynamically setting the <i>Authorization</i> header.
 */

public class HeaderAuthScheme implements AuthScheme {
    private final String name;
    private final String headerName;
    /**
     * Stays null when a deprecated constructor is used, which makes acquireToken read the options
     * instead.
     */
    private String[] pattern;
    private final String[] propertyNames;
    private String token;

    @Deprecated
    public HeaderAuthScheme(String name, String headerName, String[] propertyNames) {
        this(name, headerName, null, propertyNames, null);
    }

    public HeaderAuthScheme(String name, String headerName, String[] pattern, String[] propertyNames) {
        this.name = name;
        this.headerName = headerName;
        this.pattern = pattern;
        this.propertyNames = propertyNames;
    }

    @Deprecated
    public HeaderAuthScheme(String name, String headerName, String[] pattern, String[] propertyNames, String loginUri) {
        this(name, headerName, pattern, propertyNames);
    }

    @Override
    public AuthType getType() {
        return AuthType.Header;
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
        return false;
    }

    @Override
    public boolean isStateful() {
        return false;
    }

    @Override
    public void acquireToken(AuthInfoBuilder h) {
        if (this.pattern != null) {
            // With a pattern, the token is whatever buildStringFromPattern returns.
            this.token = h.buildStringFromPattern(this.pattern);
        } else {
            char[] chars = h.getOptions().getChars("SecurityToken");
            // An empty SecurityToken counts as missing and falls back to Password. If both are
            // absent, the token stays null and no header is sent.
            if (chars == null || chars.length == 0) {
                chars = h.getOptions().getChars("Password");
            }

            this.token = chars == null ? null : new String(chars);
        }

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
        String name = this.headerName;
        PagingInfo metaMap;
        // The header name is resolved in order: the constructor argument, the AuthHeader
        // connection property from the meta map's JsonHelper, the AuthHeader option, and finally
        // "Authorization" if still blank. A null meta map or helper skips its step.
        if (name == null) {
            JsonHelper helper;
            metaMap = h.getMetaMap();
            helper = metaMap == null ? null : (JsonHelper)metaMap.getJsonHelper();
            name = helper == null ? null : (String)helper.getConnectionProperty("AuthHeader");
        }

        if (name == null) {
            name = h.getOptions().getString("AuthHeader");
        }

        if (StringUtils.isBlank(name)) {
            name = "Authorization";
        }

        // Nothing is sent on LOGIN requests or while the token is null.
        if (type != RequestType.LOGIN && this.token != null) {
            request.setHeader(name, this.token);
        }

    }

    @Override
    public void handleResponse(HttpResponse response, RequestType type) {
    }
}
