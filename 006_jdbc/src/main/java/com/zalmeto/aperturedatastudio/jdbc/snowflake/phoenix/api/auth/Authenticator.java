package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;

/**
 * An Authenticator encapsulates the data required to authenticate with
 * the service and is responsible for generating the HTTP headers required
 * to authenticate HTTP traffic.
 */
public interface Authenticator {
  /**
   * Option names for authenticators that need both a user and a password, as returned by
   * DigestAuthenticator.
   */
  public static final String [] DEFAULT_OPTION_NAMES = new String [] { "User", "Password"};
  /**
   * Returned by authenticators that have no related options. It is one shared array instance, so
   * any change to its contents is seen by every authenticator that returns it.
   */
  public static final String [] NO_OPTION_NAMES = new String [0];
  /**
   * Returns the unique name for this authentication method. This value is not localized.
   *
   * @return the identifying name of this authentication method.
   */
  String getName();

  /**
   * Returns the type of authentication.
   *
   * @return the authentication type.
   * @see AuthType
   */
  AuthType getType();

  /**
   * Returns true if the authentication method requires a username.
   *
   * @return <code>true</code> if the authentication method requires a username
   */
  boolean requiresUsername();

  /**
   * Returns true if the authenticator requires a password.
   */
  boolean requiresPassword();

  /**
   * Establishes a secure session.
   */
  void authenticate(AuthContext authContext);

  /**
   * Refreshes the authentication artifacts.
   *
   * @param authContext is the interface this method can use to access client
   *                    configuration data as well as the parameter map.
   */
  void reauthenticate(AuthContext authContext);

  /**
   * Releases any cached authentication artifacts and terminates the session (if any).
   */
  void close(AuthContext ac);

  /**
   * Tests whether the authenticator can be used right away, or if authentication must occur first.
   *
   * @return true if authentication must first occur
   */
  boolean authenticationPending();

  /**
   * Adds authentication HTTP headers to the given request.
   */
   void setHttpHeaders(AuthContext authContext, HttpRequestBase request, CommandType requestTypeIndex);

   /**
    * Examine the HTTP response. In general, this is only used for authenticators that need to
    * capture headers from the server.
    */
   void examineHttpResponse(HttpResponse response, CommandType requestTypeIndex);

   /**
    * The names of the options (connection properties) that directly relate to this authentication
    * type.
    */
   String [] getOptionNames();
}
