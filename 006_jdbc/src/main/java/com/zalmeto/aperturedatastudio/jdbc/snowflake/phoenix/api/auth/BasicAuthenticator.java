/*
 * Builds a Basic style credential once in authenticate and attaches it to every non-login request
 * until close discards it. The credential is either the SecurityToken option, used as given, or
 * the expansion of a pattern of option names and quoted literals, UTF-8 encoded and then Base64
 * encoded. It sits behind a prefix that defaults to "Basic ".
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.Base64Codec;

public class BasicAuthenticator implements Authenticator {

  private final String name;
  private final String prefix;
  private final String headerName;
  private final String[] pattern;
  /**
   * The names of the options that directly relate to this authentication
   * type.
   */
  private final String[] optionNames;

  /**
   * Full header value including the prefix. Null means not yet authenticated, which
   * authenticationPending reports.
   */
  private String token;

  @Deprecated
  public BasicAuthenticator(String name, String prefix, String headerName,
      String[] pattern, String[] optionNames, String ticketFetchUrl) {
    this(name, prefix, headerName, pattern, optionNames);
  }

  /**
   * Create a Basic authentication header.
   */
  public BasicAuthenticator(String name, String prefix, String headerName,
      String[] pattern, String[] optionNames) {
    this.name = name;
    this.prefix = prefix;
    this.headerName = headerName;
    this.pattern = pattern;
    this.optionNames = optionNames;
  }

  @Override
  public AuthType getType() {
    return AuthType.Basic;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String [] getOptionNames() {
    return optionNames;
  }

  @Override
  public boolean requiresUsername() {
    return true;
  }

  @Override
  public boolean requiresPassword() {
    return false;
  }

  @Override
  public void authenticate(AuthContext authContext) {
    char[] b64 = null;
    // SecurityToken is only consulted when no pattern was supplied. With a pattern, the token is
    // always built from that pattern.
    if (pattern == null) {
      // search in SecurityToken if no pattern was given.
      b64 = authContext.getOptions().getChars("SecurityToken");
    }
    if (StringUtils.isEmpty(b64)) {
      b64 = Base64Codec.encode(authContext.buildStringFromPattern(getPattern()).getBytes(java.nio.charset.StandardCharsets.UTF_8)).toCharArray();
    }
    StringBuilder sb = new StringBuilder();
    // A custom prefix is appended verbatim, so it must carry its own trailing space if one is
    // wanted.
    sb.append(prefix == null ? "Basic " : prefix);
    sb.append(b64);
    token = sb.toString();
  }

  @Override
  public void reauthenticate(AuthContext authContext) {
    authenticate(authContext);
  }

  @Override
  public void close(AuthContext authContext) {
    token = null;
  }

  @Override
  public boolean authenticationPending() {
    return token == null;
  }

  @Override
  public void setHttpHeaders(AuthContext authContext, HttpRequestBase request, CommandType requestTypeIndex) {
    // Header name precedence is the constructor value, then the AuthHeader option, then
    // Authorization when both are null or blank.
    String name = headerName;
    if (name == null) {
      name = authContext.getOptions().getString("AuthHeader");
    }
    if (StringUtils.isBlank(name)) {
      name = "Authorization";
    }
    // don't set on LOGIN
    if (requestTypeIndex != CommandType.LOGIN &&  token != null) {
      request.setHeader(name, token);
    }
  }

  /**
   * Without a constructor pattern, DEFAULT_PATTERN is used: User, a quoted colon literal, then
   * Password.
   */
  public String[] getPattern() {
    return pattern == null ? DEFAULT_PATTERN : pattern;
  }

  /**
   * Returns a set of default values that can be used to perform Basic
   * authentication.
   */
  private static final String[] DEFAULT_PATTERN = new String[] { "User", "':'",
      "Password" };

  @Override
  public void examineHttpResponse(HttpResponse response, CommandType requestTypeIndex) {
    // ignored
  }
}
