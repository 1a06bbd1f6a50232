package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import java.net.URI;

/**
 * One pending OAuth 2 login: the endpoints and client credentials read from the connection
 * properties, the PKCE values, the redirect listener waiting for the browser, and what the
 * token exchange returned (the tokens, or the error). pending stays true until the callback came.
 */
public class OAuthConfig {
    /** The authorization endpoint; once the login starts, the full URI with its query. */
    public URI authUri;
    public String tokenUri;
    public String redirectUri;
    public String clientId;
    public String clientSecret;
    public String scope;
    public String state;
    /** How the client authenticates at the token endpoint: "Basic" sends an Authorization header. */
    public String authScheme;
    public String codeVerifier;
    public String codeChallenge;
    public String authCode;
    public String accessToken;
    public String refreshToken;
    public String error;
    public volatile boolean pending = true;
    public RedirectListener redirectListener;

    @Override
    public String toString() {
        return "OAuthConfig[authUri=" + authUri + ", tokenUri=" + tokenUri + ", redirectUri=" + redirectUri
                + ", pending=" + pending + (error == null ? "" : ", error=" + error) + "]";
    }
}
