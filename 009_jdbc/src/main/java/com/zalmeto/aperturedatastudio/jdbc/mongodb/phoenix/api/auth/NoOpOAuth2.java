/*
 * An OAuth2-typed Authenticator that does no authentication work. Every lifecycle and header
 * method is empty, it asks for no username, password or options, and it never reports
 * authentication as pending. This class does not apply the header name or the "Bearer " prefix it
 * exposes to any request.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;

public class NoOpOAuth2 implements Authenticator {
    private final String name;

    public NoOpOAuth2(String name) {
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    @Override
    public AuthType getType() { return AuthType.OAuth2; }

    @Override
    public String[] getOptionNames() { return noOptionNames; }

    @Override
    public boolean requiresUsername() { return false; }

    @Override
    public boolean requiresPassword() { return false; }

    @Override
    public void authenticate(AuthContext authContext) {

    }

    @Override
    public void reauthenticate(AuthContext authContext) {

    }

    @Override
    public void close(AuthContext authContext) {

    }

    @Override
    public boolean authenticationPending() {
        // Fixed at false, since there is never a token to wait for.
        return false;
    }

    @Override
    public void setHttpHeaders(AuthContext authContext, HttpRequestBase httpRequestBase, RequestType requestType) {

    }

    @Override
    public void examineHttpResponse(HttpResponse httpResponse, RequestType requestType) {

    }

    /**
     * The trailing space lets a token be appended directly after the prefix.
     */
    public String getPrefix() {
        return "Bearer ";
    }

    public String getHeaderName() {
        return "Authorization";
    }
}
