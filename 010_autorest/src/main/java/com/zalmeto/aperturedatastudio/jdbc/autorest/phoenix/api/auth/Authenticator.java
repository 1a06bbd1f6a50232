package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.auth;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorOperation;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Logs a connection in and puts its credentials on each request.
 */
public interface Authenticator
{
    String getName();

    AuthType getType();

    void authenticate(AuthContext context);

    void reauthenticate(AuthContext context);

    boolean authenticationPending();

    void setHttpHeaders(AuthContext context, HttpRequestBase request, ErrorOperation operation);

    void examineHttpResponse(HttpResponse response, ErrorOperation operation);

    void close(AuthContext context);

    String[] getOptionNames();
}
