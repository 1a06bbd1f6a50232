/*
 * Contract that each authentication strategy implements. A scheme reports its type, name and the
 * connection properties it reads. It manages a token through the acquire, renew and clear calls,
 * writes credentials onto outgoing requests in applyAuth, and may read responses in
 * handleResponse.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;

/**
 * Configurable authentication scheme definition.
 */
public interface AuthScheme {
    AuthType getType();

    String getName();

    String[] getPropertyNames();

    boolean isPreemptive();

    boolean isStateful();

    void acquireToken(AuthInfoBuilder builder);

    void renewToken(AuthInfoBuilder builder);

    void clearToken(AuthInfoBuilder builder);

    boolean isTokenMissing();

    void applyAuth(AuthInfoBuilder builder, HttpRequestBase request, RequestType type);

    void handleResponse(HttpResponse response, RequestType type);

    String[] NO_VALUES = new String[0];
    /**
     * Default property list that DigestAuthScheme returns from getPropertyNames.
     */
    String[] DEFAULT_PROPERTIES = new String[]{"User", "Password"};
}
