package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ApiResponse;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.BodyType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The OAuth2 authorization-code grant: the tokens the redirect listener obtains for the code the
 * browser brings back are kept here (accessToken, refreshToken, scope).
 */
public class OAuth2CodeAuthenticator {

    char[] accessToken;
    char[] refreshToken;
    String scope;
    /** Where tracePrint writes; null writes nothing. */
    PrintWriter logWriter;

    /** The connection option's text, or defaultValue when it is not set or empty. */
    static String getOptionValue(AuthContext context, String name, String defaultValue) {
        String value = context.getOptions().getString(name);
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }

    void tracePrint(String message) {
        if (logWriter != null) {
            logWriter.println(message);
            logWriter.flush();
        }
    }

    /**
     * Posts the code to the TokenURI. The result holds the response (session) and, when the reply
     * carries them, the access token (accessKey), refresh token (secretKey) and scope (sessionToken).
     */
    AuthData exchangeCodeForTokens(AuthContext context, String code, String redirectUri, String scopeValue) {
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("grant_type", "authorization_code"));
        form.add(new BasicNameValuePair("code", code));
        form.add(new BasicNameValuePair("redirect_uri", redirectUri));
        String clientId = getOptionValue(context, "ClientID", null);
        String clientSecret = getOptionValue(context, "ClientSecret", null);
        if (clientId != null) {
            form.add(new BasicNameValuePair("client_id", clientId));
        }
        if (clientSecret != null) {
            form.add(new BasicNameValuePair("client_secret", clientSecret));
        }
        if (!StringUtils.isEmpty(scopeValue)) {
            form.add(new BasicNameValuePair("scope", scopeValue));
        }
        HttpPost post = new HttpPost(AuthHelper.createSpec(context.getOptions(), getOptionValue(context, "TokenURI", null)).value);
        post.setEntity(new UrlEncodedFormEntity(form, StringUtils.CHARSET));
        // Sent as LOGIN so that no bearer header is added to the token request itself.
        ApiResponse response = ((RestSession) context).doREST(post, RequestType.LOGIN, null, BodyType.JSON, "exchangeCodeForTokens");
        AuthData result = new AuthData();
        result.session = response;
        JsonNode body = response.getJson();
        if (body != null) {
            if (body.hasNonNull("access_token"))
                result.accessKey = body.get("access_token").asText().toCharArray();
            if (body.hasNonNull("refresh_token"))
                result.secretKey = body.get("refresh_token").asText().toCharArray();
            if (body.hasNonNull("scope"))
                result.sessionToken = body.get("scope").asText();
        }
        return result;
    }

    /** The status of a failed token response, with the service's error and description when given. */
    String formatError(ApiResponse response) {
        if (response == null) {
            return "no response";
        }
        StringBuilder sb = new StringBuilder(response.toString());
        JsonNode body = response.getJson();
        if (body != null && body.hasNonNull("error")) {
            sb.append(": ").append(body.get("error").asText());
            if (body.hasNonNull("error_description"))
                sb.append(" (").append(body.get("error_description").asText()).append(')');
        }
        return sb.toString();
    }
}
