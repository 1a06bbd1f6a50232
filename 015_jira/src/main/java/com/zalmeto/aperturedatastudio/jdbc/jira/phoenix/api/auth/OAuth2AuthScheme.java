/*
 * Obtains an access token with the client-credentials grant. acquireToken posts to tokenUrl,
 * sending ClientID and ClientSecret in a Basic header, and keeps the access_token from the JSON
 * reply. applyAuth then adds "Bearer <token>" to every non-LOGIN request. renewToken repeats the
 * exchange, and clearToken drops the token so isTokenMissing reports true.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RestLoaderSupport;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ResponseFormat;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;

/**
 * {@link AuthScheme} implementation for OAuth2.
 */

public class OAuth2AuthScheme implements AuthScheme {
    private final String name;
    private final String tokenUrl;
    /**
     * Held as characters and turned into a String only when a header is written.
     */
    private char[] token;

    public OAuth2AuthScheme(String name, String tokenUrl) {
        this.name = name;
        this.tokenUrl = tokenUrl;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public AuthType getType() {
        return AuthType.OAuth2;
    }

    @Override
    public String[] getPropertyNames() {
        return NO_VALUES;
    }

    @Override
    public boolean isPreemptive() {
        return false;
    }

    @Override
    public boolean isStateful() {
        return false;
    }

    @Override
    public void acquireToken(AuthInfoBuilder h) {
        // Cleared first, so a failed call or a reply without access_token leaves the token missing
        // instead of keeping the old one.
        this.token = null;
        String clientId = AuthProperties.getProperty(h, "ClientID", null);
        String clientSecret = AuthProperties.getProperty(h, "ClientSecret", null);
        HttpPost request = new HttpPost(this.tokenUrl);
        // The header value is the Basic scheme with the Base64 of "id:secret". A missing value is
        // encoded as the text null.
        request.setHeader("Authorization", "Basic " + StringUtils.base64Encode(clientId + ':' + clientSecret));
        // A form body that carries only the grant type, encoded with StringUtils.CHARSET.
        byte[] content = "grant_type=client_credentials".getBytes(StringUtils.CHARSET);
        request.setEntity(new ByteArrayEntity(content, StringUtils.CONTENT_TYPE));
        // The builder must be a Request, or the cast fails. The call is typed LOGIN, a type for
        // which this class's applyAuth adds no Bearer header.
        RestLoaderSupport res = ((Request)h).doREST(request, RequestType.LOGIN, null, ResponseFormat.JSON, "authenticate");
        // Only access_token is read; any other fields in the reply are ignored.
        if (res.getJson() != null && res.getJson().has("access_token")) {
            this.token = res.getJson().get("access_token").asText().toCharArray();
        }

    }

    @Override
    public void renewToken(AuthInfoBuilder h) {
        this.acquireToken(h);
    }

    @Override
    public void clearToken(AuthInfoBuilder h) {
        this.token = null;
    }

    @Override
    public boolean isTokenMissing() {
        return this.token == null;
    }

    @Override
    public void applyAuth(AuthInfoBuilder h, HttpRequestBase request, RequestType type) {
        if (type != RequestType.LOGIN && this.token != null) {
            request.setHeader("Authorization", "Bearer " + new String(this.token));
        }

    }

    @Override
    public void handleResponse(HttpResponse response, RequestType type) {
    }
}
