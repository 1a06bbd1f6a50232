package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth;

/** The OAuth client credentials and endpoints of a connection. */
public class OAuthCredentialsModel
{
    private final String clientId;
    private final String clientSecret;
    private final String tokenUri;

    public OAuthCredentialsModel(String clientId, String clientSecret, String tokenUri)
    {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tokenUri = tokenUri;
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getClientSecret()
    {
        return clientSecret;
    }

    public String getTokenUri()
    {
        return tokenUri;
    }
}
