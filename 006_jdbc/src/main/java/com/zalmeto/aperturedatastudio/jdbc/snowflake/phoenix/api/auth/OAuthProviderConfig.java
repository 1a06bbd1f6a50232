package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Holds one entry from the oAuth array of the config file. Missing authuri, tokenuri or scope
 * become empty strings.
 */
public class OAuthProviderConfig {

  /**
   * Name - provider name
   */
  private final String name;
  /**
   * ClientId - Client ID for the registered application
   */
  private final char[] clientId;
  /**
   * ClientSecret - Client Secret from the registered application
   */
  private final char[] clientSecret;
  /**
   * AuthUri - endpoint describing the authenticate URL
   */
  private final String authUri;
  /**
   * TokenUri - endpoint describing the token URL
   */
  private final String tokenUri;
  /**
   * Scope of authentication requested
   */
  private final String scope;

  OAuthProviderConfig(JsonNode node) {
    // name, client_id and client_secret are read with get() and no has() check, so every entry is
    // expected to carry these keys.
    this.name = node.get("name").asText("default");
    this.clientId = node.get("client_id").asText("").toCharArray();
    this.clientSecret = node.get("client_secret").asText("").toCharArray();
    this.authUri = node.has("authuri") ? node.get("authuri").asText("") : "";
    this.tokenUri = node.has("tokenuri") ? node.get("tokenuri").asText("") : "";
    this.scope = node.has("scope") ? node.get("scope").asText("") : "";
  }

  public String getName() {
    return name;
  }

  /**
   * This returns the internal array itself, so a caller that changes it changes this config.
   */
  public char[] getClientId() {
    return clientId;
  }

  public char[] getClientSecret() {
    return clientSecret;
  }

  public String getAuthURI() {
    return authUri;
  }

  public String getTokenURI() {
    return tokenUri;
  }

  public String getScope() {
    return scope;
  }
}
