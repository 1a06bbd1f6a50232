package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import java.net.URI;

/**
 * Adds to Authenticator the building of an authorization URI and the URL encoding of text.
 */
public interface OAuth2Endpoints extends Authenticator {
    URI buildAuthorizationUri(AuthContext ctx, String redirectUri, String codeVerify);
    String encodeForUrl(String plainText);
}
