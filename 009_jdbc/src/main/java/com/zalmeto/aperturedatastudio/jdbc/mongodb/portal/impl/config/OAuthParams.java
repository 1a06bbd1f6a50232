package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

import java.net.URI;

/**
 * What the configuration UI needs to run an OAuth authorization: the endpoints, the scope asked
 * for, the state sent along, and the ClientCredentialsMode option.
 */
public class OAuthParams {
    public URI authUri;
    public String tokenUri;
    public String scope;
    public String state;
    public String clientCredentialsMode;
}
