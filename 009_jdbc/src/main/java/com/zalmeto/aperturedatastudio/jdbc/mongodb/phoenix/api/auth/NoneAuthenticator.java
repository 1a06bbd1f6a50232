/*
 * Leaves every request untouched: it reports name "none" and the None type, offers no options,
 * needs neither user nor password, is never pending, and every hook ignores its arguments.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;

/**
 * A dud authentication mechanism with no state.
 */
public class NoneAuthenticator implements Authenticator {

    @Override
    public String getName() {
        // Lowercase, unlike AuthType.None, whose toString gives "None".
        return "none";
    }

    @Override
    public AuthType getType() {
        return AuthType.None;
    }

    @Override
    public String[] getOptionNames() {
        return noOptionNames;
    }

    @Override
    public boolean requiresUsername() {
        return false;
    }

    @Override
    public boolean requiresPassword() {
        return false;
    }

    @Override
    public void authenticate(AuthContext context) {
    }

    @Override
    public void reauthenticate(AuthContext context) {
    }

    @Override
    public void close(AuthContext context) {
    }

    @Override
    public boolean authenticationPending() {
        // Always false, since there is no state for authenticate to build.
        return false;
    }

    @Override
    public void setHttpHeaders(AuthContext context, HttpRequestBase request, RequestType requestType) {
    }

    @Override
    public void examineHttpResponse(HttpResponse response, RequestType requestType) {
    }
}
