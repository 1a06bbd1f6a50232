package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.HttpOperation;

/** A way of authenticating web requests, with hooks around the connection's life and each request. */
public interface AuthenticationScheme
{
    String getName();

    AuthenticationType getType();

    boolean requiresAuthorization();

    boolean requiresRefresh();

    void initialize(AuthenticationContext context);

    void authenticate(AuthenticationContext context);

    void logout(AuthenticationContext context);

    boolean usesChallenge();

    void prepareRequest(AuthenticationContext context, HttpRequestBase request, HttpOperation operation);

    void handleResponse(HttpResponse response, HttpOperation operation);

    String[] getPropertyNames();
}
