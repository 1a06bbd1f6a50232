/*
 * Describes key pair authentication by name, type and option names only. Every lifecycle and
 * header method is empty, so nothing is added to requests here.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;

/**
 * KeyPairAuthenticator does nothing itself; it only describes the key pair
 * authentication type and its options.
 */
public class KeyPairAuthenticator implements Authenticator {

  private final String name;
  private final String[] optionNames;

  public KeyPairAuthenticator(String name, String[] optionNames) {
    this.name = name;
    this.optionNames = optionNames;
  }

  @Override
  public AuthType getType() {
    return AuthType.KeyPair;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String[] getOptionNames() { return optionNames; }

  @Override
  public boolean requiresUsername() {
    return true;
  }

  @Override
  public boolean requiresPassword() {
    return false;
  }

  @Override
  public void authenticate(AuthContext authContext) {}

  @Override
  public void reauthenticate(AuthContext authContext) {}

  @Override
  public void close(AuthContext authContext) {}

  /**
   * Returning false means callers never wait for authenticate before sending.
   */
  @Override
  public boolean authenticationPending() { return false; }

  @Override
  public void setHttpHeaders(AuthContext authContext, HttpRequestBase request, CommandType requestTypeIndex) {}

  @Override
  public void examineHttpResponse(HttpResponse response, CommandType requestTypeIndex) {}
}
