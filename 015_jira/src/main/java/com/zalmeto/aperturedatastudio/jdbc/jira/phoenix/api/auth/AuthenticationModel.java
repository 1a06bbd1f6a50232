package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.CustomAuthenticator;

/**
 * The authentication of a session: the scheme its options choose, and whether a login (getting the
 * scheme's token) must run before the first request.
 */
public class AuthenticationModel implements AuthScheme
{
    private final AuthScheme scheme;

    public AuthenticationModel(AuthScheme scheme)
    {
        this.scheme = scheme;
    }

    /**
     * The scheme the AuthenticationMethod option names: None, Basic (User and Password),
     * HttpHeader (SecurityToken in a header), Digest, OAuth2 (token from TokenURI) or Custom (the
     * configuration's #authentication flow). Without the
     * option, Basic when a User is set, else None.
     */
    public static AuthenticationModel fromOptions(AuthInfoBuilder session)
    {
        String method = session.getOptions().getString("AuthenticationMethod");
        if (method == null || method.isEmpty())
            method = session.getOptions().isEmpty("User") ? "None" : "Basic";
        switch (method.toLowerCase())
        {
            case "basic":
                return new AuthenticationModel(new BasicAuthScheme("Basic", null, null, null, DEFAULT_PROPERTIES));
            case "httpheader":
                return new AuthenticationModel(new HeaderAuthScheme("HttpHeader", null, null, new String[] { "SecurityToken" }));
            case "digest":
                return new AuthenticationModel(new DigestAuthScheme("Digest", null, null));
            case "oauth2":
                return new AuthenticationModel(new OAuth2AuthScheme("OAuth2", session.getOptions().getString("TokenURI")));
            case "custom":
                return new AuthenticationModel(new CustomAuthenticator("Custom", null, null));
            default:
                return new AuthenticationModel(new NoAuthScheme());
        }
    }

    public AuthScheme getScheme()
    {
        return scheme;
    }

    /** True when the scheme needs a token and has none yet. */
    public boolean isLoginRequired()
    {
        return scheme.getType() != AuthType.None && scheme.isTokenMissing();
    }

    /** Gets the scheme's token for the session. */
    public void login(AuthInfoBuilder session)
    {
        scheme.acquireToken(session);
    }

    @Override
    public AuthType getType()
    {
        return scheme.getType();
    }

    @Override
    public String getName()
    {
        return scheme.getName();
    }

    @Override
    public String[] getPropertyNames()
    {
        return scheme.getPropertyNames();
    }

    @Override
    public boolean isPreemptive()
    {
        return scheme.isPreemptive();
    }

    @Override
    public boolean isStateful()
    {
        return scheme.isStateful();
    }

    @Override
    public void acquireToken(AuthInfoBuilder builder)
    {
        scheme.acquireToken(builder);
    }

    @Override
    public void renewToken(AuthInfoBuilder builder)
    {
        scheme.renewToken(builder);
    }

    @Override
    public void clearToken(AuthInfoBuilder builder)
    {
        scheme.clearToken(builder);
    }

    @Override
    public boolean isTokenMissing()
    {
        return scheme.isTokenMissing();
    }

    @Override
    public void applyAuth(AuthInfoBuilder builder, HttpRequestBase request, RequestType type)
    {
        scheme.applyAuth(builder, request, type);
    }

    @Override
    public void handleResponse(HttpResponse response, RequestType type)
    {
        scheme.handleResponse(response, type);
    }
}
