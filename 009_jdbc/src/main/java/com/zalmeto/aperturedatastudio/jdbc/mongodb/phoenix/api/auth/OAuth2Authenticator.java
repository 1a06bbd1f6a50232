package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;

/**
 * OAuth2 authenticators that know their service's authorization and token endpoints and default
 * scope for a session (the configuration UI fills AuthURI, TokenURI and Scope from them).
 */
public interface OAuth2Authenticator extends Authenticator {
    AuthDescriptor getAuthUriDescriptor(RestSession session);
    AuthDescriptor getTokenUriDescriptor(RestSession session);
    String getDefaultScope(RestSession session);
}
