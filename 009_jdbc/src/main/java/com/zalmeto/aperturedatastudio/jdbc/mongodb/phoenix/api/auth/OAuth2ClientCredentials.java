/*
 * Gets an OAuth2 bearer token with the client-credentials grant and attaches it to later requests.
 * authenticate either takes a ready AccessToken option or posts a form body to the token endpoint.
 * That post carries Basic credentials built from the ClientID and ClientSecret options, and any
 * returned access_token is kept. The token is shared state: setHttpHeaders reads it,
 * authenticationPending is true while it is null, close clears it, and reauthenticate simply
 * repeats authenticate.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ApiResponse;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.BodyType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;

public class OAuth2ClientCredentials implements Authenticator {
    private final String name;
    private final String tokenUrl;
    /**
     * Held as a char array; null means there is no token yet, the authenticator was closed, or the
     * last request got none.
     */
    private char[] accessToken;

    public OAuth2ClientCredentials(String name, String tokenUrl) {
        this.name = name;
        this.tokenUrl = tokenUrl;
    }

    @Override
    public String getName() { return name; }

    @Override
    public AuthType getType() { return AuthType.OAuth2; }

    @Override
    public String[] getOptionNames() { return noOptionNames; }

    @Override
    public boolean requiresUsername() { return false; }

    @Override
    public boolean requiresPassword() { return false; }

    @Override
    public void authenticate(AuthContext context) {
        // Cleared first so a failed request leaves the authenticator pending rather than keeping
        // an old token.
        accessToken = null;
        // An AccessToken option is sent as it is; no token is requested then.
        String givenToken = OAuth2CodeAuthenticator.getOptionValue(context, "AccessToken", null);
        if (givenToken != null) {
            accessToken = givenToken.toCharArray();
            return;
        }
        String clientId = OAuth2CodeAuthenticator.getOptionValue(context, "ClientID", null);
        String clientSecret = OAuth2CodeAuthenticator.getOptionValue(context, "ClientSecret", null);
        // Without a URL of its own the authenticator posts to the TokenURI option.
        HttpPost post = new HttpPost(tokenUrl != null ? tokenUrl : OAuth2CodeAuthenticator.getOptionValue(context, "TokenURI", null));
        post.setHeader("Authorization", StringUtils.encodeBasicAuth(clientId + ':' + clientSecret));
        byte[] payload = "grant_type=client_credentials".getBytes(StringUtils.CHARSET);
        post.setEntity(new ByteArrayEntity(payload, StringUtils.FORM_CONTENT_TYPE));
        // The context must be a RestSession, or the cast throws ClassCastException; the post is
        // sent as a LOGIN request.
        ApiResponse response = ((RestSession)context).doREST(post, RequestType.LOGIN, null, BodyType.JSON, "authenticate");
        // Without an access_token field in the JSON reply, the token stays null and
        // authenticationPending stays true.
        if (response.getJson() != null && response.getJson().has("access_token"))
            accessToken = response.getJson().get("access_token").asText().toCharArray();
    }

    @Override
    public void reauthenticate(AuthContext context) {
        authenticate(context);
    }

    @Override
    public void close(AuthContext context) {
        accessToken = null;
    }

    @Override
    public boolean authenticationPending() {
        return accessToken == null;
    }

    @Override
    public void setHttpHeaders(AuthContext context, HttpRequestBase httpRequestBase, RequestType requestType) {
        // LOGIN requests are skipped, so if this runs for the token post, its Basic header is not
        // replaced by a bearer header.
        if (requestType != RequestType.LOGIN && accessToken != null)
            httpRequestBase.setHeader("Authorization","Bearer " + new String(accessToken));
    }

    @Override
    public void examineHttpResponse(HttpResponse httpResponse, RequestType requestType) {
    }
}
