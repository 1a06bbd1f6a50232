/*
 * Sends a raw token in a configurable HTTP header on every non-login request, adding no prefix or
 * encoding. authenticate fixes the token, either by expanding the constructor pattern or from the
 * SecurityToken option with Password as fallback. close discards the token.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeMetadataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DatabaseMetadata;

public class HeaderAuthenticator implements Authenticator {
  private final String name;
  private final String headerName;
  private String [] pattern;
  /**
   * The names of the options that directly relate to this authentication
   * type.
   */
  private final String[] optionNames;

  /**
   * Header value. It stays null when neither the pattern nor the options give one, which leaves
   * authenticationPending true.
   */
  private String token;


  /**
   * Create a header authentication.
   */
  @Deprecated
  public HeaderAuthenticator(String name, String headerName, String[] optionNames) {
    // Deprecated form with no pattern, so the token always comes from SecurityToken or Password.
    this(name, headerName, null, optionNames, null);
  }

  /**
   * Create a header authentication.
   */
  public HeaderAuthenticator(String name, String headerName, String[] pattern, String[] optionNames) {
    this.name = name;
    this.headerName = headerName;
    this.pattern = pattern;
    this.optionNames = optionNames;
  }

  @Deprecated
  public HeaderAuthenticator(String name, String headerName, String[] pattern,
      String[] optionNames, String ticketFetchUrlParam) {
    this(name, headerName, pattern, optionNames);
  }

  @Override
  public AuthType getType() {
    return AuthType.Header;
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
    return false;
  }

  @Override
  public boolean requiresPassword() {
    return false;
  }

  @Override
  public void authenticate(AuthContext authContext) {
    // By the nature of header authentication, all we need to do here is
    // get the value to be placed in the header. We will add it
    // conditionally in setHttpHeaders.
    if (pattern != null) {
      token = authContext.buildStringFromPattern(pattern);
    }
    else {
      char[] use = authContext.getOptions().getChars("SecurityToken");
      // An empty SecurityToken counts as absent, so Password is tried next.
      if (use == null || use.length == 0) {
        use = authContext.getOptions().getChars("Password");
      }
      token = use == null ? null : new String(use);
    }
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
    String name = headerName;
    // Header name precedence is the constructor value, then the AuthHeader connection property of
    // the native metadata, then the AuthHeader option. Authorization is used if all are null or
    // the result is blank.
    if (name == null) {
      DatabaseMetadata dbmd = authContext.getMetaMap();
      // The native metadata is cast to NativeMetadataAdapter, and a null metadata map or adapter
      // skips this source.
      NativeMetadataAdapter na = dbmd == null ? null : (NativeMetadataAdapter)dbmd.getNativeMetadata();
      name = na == null ? null : (String)na.getConnectionProperty("AuthHeader");
    }
    if (name == null) {
      name = authContext.getOptions().getString("AuthHeader");
    }
    if (StringUtils.isBlank(name)) {
      name = "Authorization";
    }
    // don't set on LOGIN
    if (requestTypeIndex != CommandType.LOGIN && token != null) {
      request.setHeader(name, token);
    }
  }

  @Override
  public void examineHttpResponse(HttpResponse response, CommandType requestTypeIndex) {
    // ignored
  }
}
