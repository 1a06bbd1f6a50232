package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import java.net.URI;

/**
 * Indicates that an authenticator contains some logic specific to its scheme that the connector needs to
 * take advantage of, but is not covered by standard interfaces
 */
public interface AuthorizationCodeAuthenticator extends Authenticator
{
  /**
   * This method should build a URI that a user should navigate their web browser to in order to authenticate. Exactly what the format is of this URI will
   * depend on the standard being used.
   * @param context Contextual information about the connection this authenticator is supplying authentication attributes to
   * @param redirectUri URI of the current client, the identity service will navigate back to this once complete
   * @param codeCallenge Random string used to ensure server verifies authorization code request
   * @return a URI that a user can navigate their web browser to in order to login (or in the case of OAuth, allow the application access)
   */
  URI buildAuthorizationCodeURI(AuthContext context, String redirectUri, String codeCallenge);

  /**
   * Returns a token that can be used for one-off operations
   * @param clientId - the client id for this application
   * @return - a token value as a string
   */
  String getToken(String clientId);
}
