package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.CustomAuthenticator;

/**
 * The authentication of a session: the scheme its options choose, and whether a login (getting the
 * scheme's token) must run before the first request. The custom scheme is its own model (a session
 * tells it by its class); the others are wrapped.
 */
public interface AuthenticationModel extends AuthScheme
{
    /**
     * The scheme the AuthenticationMethod option names: None, Basic (User and Password),
     * HttpHeader (SecurityToken in a header), Digest, OAuth2 (token from TokenURI) or Custom (the
     * configuration's #authentication flow). Without the
     * option, Basic when a User is set, else None.
     */
    static AuthenticationModel fromOptions(AuthInfoBuilder session)
    {
        String method = session.getOptions().getString("AuthenticationMethod");
        if (method == null || method.isEmpty())
            method = session.getOptions().isEmpty("User") ? "None" : "Basic";
        switch (method.toLowerCase())
        {
            case "basic":
                return new Of(new BasicAuthScheme("Basic", null, null, null, DEFAULT_PROPERTIES));
            case "httpheader":
                return new Of(new HeaderAuthScheme("HttpHeader", null, null, new String[] { "SecurityToken" }));
            case "digest":
                return new Of(new DigestAuthScheme("Digest", null, null));
            case "oauth2":
                return new Of(new OAuth2AuthScheme("OAuth2", session.getOptions().getString("TokenURI")));
            case "custom":
                return new Custom();
            default:
                return new Of(new NoAuthScheme());
        }
    }

    /** True when the scheme needs a token and has none yet. */
    default boolean isLoginRequired()
    {
        return getType() != AuthType.None && isTokenMissing();
    }

    /** Gets the scheme's token for the session. */
    default void login(AuthInfoBuilder session)
    {
        acquireToken(session);
    }

    /** The custom scheme (the configuration's #authentication flow) as a model. */
    final class Custom extends CustomAuthenticator implements AuthenticationModel
    {
        Custom()
        {
            super("Custom", null, null);
        }
    }

    /** Another scheme, wrapped. */
    final class Of implements AuthenticationModel
    {
        private final AuthScheme scheme;

        Of(AuthScheme scheme)
        {
            this.scheme = scheme;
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
}
