package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.BaseSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.ConnectionOptions;

/**
 * OAuth 2.0: an access token is taken from the AccessToken setting or obtained from the TokenURI,
 * with the refresh token when one is known (RefreshToken) and with the client credentials
 * (ClientID, ClientSecret, Scope) otherwise.
 */
public class OAuth2AuthenticationModel implements AuthenticationModel
{
    private final ConnectionOptions options;
    private final Map<String, String> tokens = new LinkedHashMap<>();

    public OAuth2AuthenticationModel(ConnectionOptions options)
    {
        this.options = options;
        char[] accessToken = options.getSecret("AccessToken");
        if (accessToken != null)
            tokens.put("AccessToken", new String(accessToken));
        char[] refreshToken = options.getSecret("RefreshToken");
        if (refreshToken != null)
            tokens.put("RefreshToken", new String(refreshToken));
    }

    @Override
    public AuthenticationType getType()
    {
        return AuthenticationType.OAuth2;
    }

    @Override
    public boolean requiresLogin()
    {
        return !tokens.containsKey("AccessToken");
    }

    @Override
    public void login(BaseSession session)
    {
        requestToken(session);
    }

    /** The token of the name (AccessToken, RefreshToken), or null. */
    public String getToken(String name)
    {
        return tokens.get(name);
    }

    /** Obtains a new access token, after the service rejected the one held. */
    public void refreshToken(BaseSession session)
    {
        requestToken(session);
    }

    private void requestToken(BaseSession session)
    {
        StringBuilder form = new StringBuilder();
        String refreshToken = tokens.get("RefreshToken");
        if (refreshToken != null)
        {
            addParameter(form, "grant_type", "refresh_token");
            addParameter(form, "refresh_token", refreshToken);
        }
        else
        {
            addParameter(form, "grant_type", "client_credentials");
        }
        addParameter(form, "client_id", options.getString("ClientID"));
        char[] secret = options.getSecret("ClientSecret");
        addParameter(form, "client_secret", secret == null ? null : new String(secret));
        addParameter(form, "scope", options.getString("Scope"));
        try
        {
            HttpRequest request = HttpRequest.newBuilder(URI.create(options.getString("TokenURI")))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200)
                throw ErrorFactory.create(session.getLogBuilder(), null, 9510, "token endpoint status " + response.statusCode());
            readTokens(response.body());
        }
        catch (IOException | IllegalArgumentException | NullPointerException e)
        {
            throw ErrorFactory.create(session.getLogBuilder(), e, 9510, "token request failed");
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw ErrorFactory.create(session.getLogBuilder(), e, 9510, "token request interrupted");
        }
        if (!tokens.containsKey("AccessToken"))
            throw ErrorFactory.create(session.getLogBuilder(), null, 9510, "no access_token in the token response");
    }

    private static void addParameter(StringBuilder form, String name, String value)
    {
        if (value == null)
            return;
        if (form.length() > 0)
            form.append('&');
        form.append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    private void readTokens(String json) throws IOException
    {
        try (JsonParser parser = new JsonFactory().createParser(json))
        {
            while (parser.nextToken() != null)
            {
                if (parser.currentToken() == JsonToken.FIELD_NAME)
                {
                    String field = parser.currentName();
                    parser.nextToken();
                    if ("access_token".equals(field))
                        tokens.put("AccessToken", parser.getText());
                    else if ("refresh_token".equals(field))
                        tokens.put("RefreshToken", parser.getText());
                }
            }
        }
    }
}
