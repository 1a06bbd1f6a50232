/*
 * Satisfies the Authenticator contract for key-pair connections without doing any HTTP work: it
 * reports its name, the KeyPair type and its option names, requires a username but no password,
 * never reports authentication as pending and adds no headers.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;

/**
 * A near-dud authenticator that only reports its name, type and option names.
 */
public class KeyPairAuthenticator implements Authenticator {

    private final String name;
    /**
     * Returned as given, without copying, so the caller's array is shared.
     */
    private final String[] optionNames;

    public KeyPairAuthenticator(String name, String[] optionNames) {
        this.name = name;
        this.optionNames = optionNames;
    }

    @Override
    public AuthType getType() {
        return AuthType.KeyPair;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String[] getOptionNames() {
        return optionNames;
    }

    @Override
    public boolean requiresUsername() {
        return true;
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
        // Nothing to close.
    }

    @Override
    public boolean authenticationPending() {
        // Always false, so nothing here waits on authenticate, which has no effect.
        return false;
    }

    @Override
    public void setHttpHeaders(AuthContext context, HttpRequestBase request, RequestType requestType) {
    }

    @Override
    public void examineHttpResponse(HttpResponse response, RequestType requestType) {
    }

}
