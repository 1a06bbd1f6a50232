package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;

/** An authenticator that has no special logic for authentication and re-authentication, but will add the headers Authorization: bearer <token>
 *  (NOTE: Assumes that the token has already been added to the credentials) */

public class TokenHeaderAuthenticator implements Authenticator
{
  private final String providerName;

  /**
   * @param providerName - name returned by getName()
   */
  public TokenHeaderAuthenticator(String providerName)
  {
    this.providerName = providerName;
  }

  @Override
  public String getName()
  {
    return providerName;
  }

  @Override
  public AuthType getType()
  {
    return AuthType.OAuth2;
  }

  @Override
  public String[] getOptionNames()
  {
    return NO_OPTION_NAMES;
  }

  @Override
  public boolean requiresUsername()
  {
    return false;
  }

  @Override
  public boolean requiresPassword()
  {
    return false;
  }

  /**
   * Nothing is obtained here, because the token is expected to be in the credentials already.
   */
  @Override
  public void authenticate(AuthContext context)
  {
  }

  @Override
  public void reauthenticate(AuthContext context)
  {
  }

  @Override
  public void close(AuthContext context)
  {
  }

  @Override
  public boolean authenticationPending()
  {
    // This always reports authentication as complete, since this class never fetches anything.
    return false;
  }

  /** Intentionally empty; no headers are set by this authenticator itself
   */
  @Override public void setHttpHeaders(AuthContext context, HttpRequestBase request, CommandType cmd)
  {
  }

  @Override
  public void examineHttpResponse(HttpResponse response, CommandType cmd)
  {
  }

  /**@return - The prefix of the header value, token will be appended after this prefix
   */
  public String getPrefix()
  {
    // The trailing space separates the scheme word from the token. Prefix plus "abc" gives "Bearer
    // abc".
    return "Bearer ";
  }
  /**@return - The name of the header where this token should be inserted
   */
  public String getHeaderName()
  {
    // This is used with getPrefix() by whatever builds the header, because setHttpHeaders here
    // sets nothing.
    return "Authorization";
  }

}
