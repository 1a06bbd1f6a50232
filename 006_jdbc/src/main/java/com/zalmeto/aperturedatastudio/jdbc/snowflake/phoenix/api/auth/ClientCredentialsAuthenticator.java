/*
 * Gets an OAuth2 bearer token through the client-credentials grant and attaches it to later
 * requests. authenticate reads the mandatory ClientID and ClientSecret options and posts a form
 * body to the token URL with Basic credentials through the session's REST call. It then keeps any
 * access_token from the JSON reply as a char array. setHttpHeaders adds that token as a Bearer
 * header on every command except LOGIN. authenticationPending stays true until a token is stored,
 * and reauthenticate repeats the whole exchange.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ResultResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.BodyFormat;

/**
 * Authentication mechanism that resembles a service account used for machine to machine authentication.
 */
public class ClientCredentialsAuthenticator implements Authenticator
{
  private final String name;
  private final String tokenUrl;
  private char[] accessToken;

  public ClientCredentialsAuthenticator(String name, String tokenUrl)
  {
    this.name = name;
    this.tokenUrl = tokenUrl;
  }

  @Override
  public String getName()
  {
    return name;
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

  @Override
  public void authenticate(AuthContext context)
  {
    // Cleared first so that a failed call or a reply without a token leaves authenticationPending
    // true instead of reusing the old token.
    accessToken = null;
    String clientId = OAuth2Authenticator.getMandatoryOption(context, "ClientID", null);
    String clientSecret = OAuth2Authenticator.getMandatoryOption(context, "ClientSecret", null);

    HttpPost post = new HttpPost(tokenUrl);
    // The header value is Base64 of "id:secret"; for example, id "app" and secret "s3" encode the
    // string "app:s3".
    post.setHeader("Authorization", "Basic " + StringUtils.encodeBase64(clientId + ':' + clientSecret));
    byte[] bytes = "grant_type=client_credentials".getBytes(StringUtils.UTF8);
    post.setEntity(new ByteArrayEntity(bytes, StringUtils.FORM_CONTENT_TYPE));

    // The cast requires the context to be an AbstractPhoenixSession. The LOGIN command type stops
    // setHttpHeaders from replacing the Basic header with a Bearer one.
    ResultResponse r = ((AbstractPhoenixSession)context).doREST(post, CommandType.LOGIN, null, BodyFormat.JSON, "authenticate");

    // If the body is missing or has no access_token field, no error is raised here and the token
    // simply stays null.
    if(r.getParsedBody() != null && r.getParsedBody().has("access_token")) {
      accessToken = r.getParsedBody().get("access_token").asText().toCharArray();
    }
  }

  @Override
  public void reauthenticate(AuthContext context)
  {
    authenticate(context);
  }

  @Override
  public void close(AuthContext context)
  {
    accessToken = null;
  }

  @Override
  public boolean authenticationPending()
  {
    return accessToken == null;
  }

  @Override
  public void setHttpHeaders(AuthContext context, HttpRequestBase request, CommandType cmd)
  {
    // Skipping LOGIN keeps the Basic credentials on the token request itself.
    if(cmd != CommandType.LOGIN && accessToken != null) {
      request.setHeader("Authorization", "Bearer " + new String(accessToken));
    }
  }

  @Override
  public void examineHttpResponse(HttpResponse response, CommandType cmd)
  {

  }
}
