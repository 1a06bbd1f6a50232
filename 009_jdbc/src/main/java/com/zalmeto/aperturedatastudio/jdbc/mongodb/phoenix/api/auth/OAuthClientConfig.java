/*
 * Holds one named OAuth client entry read from a JSON object, with the id and secret kept as char
 * arrays.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import com.fasterxml.jackson.databind.JsonNode;

public class OAuthClientConfig {

    private final String name;
    private final char[] clientId;
    private final char[] clientSecret;
    private final String authUri;
    private final String tokenUri;
    private final String scope;

    /**
     * The name, client_id and client_secret keys must be present, since get returns null for a
     * missing key; a JSON null gives "default" or an empty value.
     */
    OAuthClientConfig(JsonNode node) {
        name = node.get("name").asText("default");
        clientId = node.get("client_id").asText("").toCharArray();
        clientSecret = node.get("client_secret").asText("").toCharArray();
        // These optional keys fall back to an empty string when absent.
        this.authUri = node.has("authuri") ? node.get("authuri").asText("") : "";
        this.tokenUri = node.has("tokenuri") ? node.get("tokenuri").asText("") : "";
        this.scope = node.has("scope") ? node.get("scope").asText("") : "";
    }

    public String getName() {
        return name;
    }

    public char[] getClientId() {
        return clientId;
    }

    public char[] getClientSecret() { return clientSecret; }

    public String getAuthUri() { return authUri; }
    public String getTokenUri() { return tokenUri; }
    public String getScope() { return scope; }
}
