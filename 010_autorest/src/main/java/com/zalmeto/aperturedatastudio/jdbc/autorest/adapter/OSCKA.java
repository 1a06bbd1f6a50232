/*
 * Authenticator that logs in with two chained POST requests and then keeps the combined result as
 * the kmauthtoken header for later requests. authenticate and reauthenticate both run execute.
 * execute first posts User and Password as JSON to get an integration user token, then posts
 * ClientID and ClientSecret as a form to get a user token. Each token is added to one JSON object
 * that also holds siteName and localeId, and that object's text becomes authToken. setHttpHeaders
 * stamps authToken on each request, and authenticationPending stays true until the first login
 * succeeds.
 */
package com.zalmeto.aperturedatastudio.jdbc.autorest.adapter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.auth.AuthContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.auth.AuthType;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.auth.Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorOperation;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.RestResponse;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.CoreUtils;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ResponseFormat;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverExceptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConnectionOptions;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class OSCKA implements Authenticator {
   /**
    * Null until a login completes; reauthentication replaces it, and no method here ever resets it
    * to null.
    */
   private String authToken = null;

   public OSCKA() {
   }

   public String getName() {
      return "OSCKA";
   }

   public AuthType getType() {
      return AuthType.UserDefined;
   }

   public boolean requiresUsername() {
      return true;
   }

   public boolean requiresPassword() {
      return true;
   }

   public void authenticate(AuthContext context) {
      this.reauthenticate(context);
   }

   public void reauthenticate(AuthContext context) {
      ConnectionOptions opts = context.getOptions();

      try {
         // The cast assumes the AuthContext is also a ConnectionContext, which execute needs for
         // building URIs and sending REST calls. If any step throws, the assignment never happens
         // and authToken keeps its previous value.
         this.authToken = this.execute((ConnectionContext)context,
                 new String(opts.getChars("SecurityToken")),
                 opts.getString("User"),
                 new String(opts.getChars("Password")),
                 new String(opts.getChars("ClientID")),
                 new String(opts.getChars("ClientSecret")));
      } catch (IOException ioe) {
         throw DriverExceptions.wrap(ioe);
      } catch (URISyntaxException use) {
         throw DriverExceptions.wrap(use);
      }
   }

   /**
    * stName carries the SecurityToken option and is sent as siteName in the header and in both
    * request bodies.
    */
   String execute(ConnectionContext context, String stName, String username, String password, String clientId, String clientSecret) throws IOException, URISyntaxException {
      URI uri = context.getAugmentedServiceName("/km/api/latest/auth/integration/authorize", null);
      HttpPost httpPost = new HttpPost(uri);
      httpPost.setHeader("Accept", "application/json");
      httpPost.setHeader("Content-Type", "application/json");
      ObjectNode body = CoreUtils.OBJECT_MAPPER.createObjectNode();
      body.put("siteName", stName);
      body.put("localeId", "en_US");
      // At this point the header holds only the first two fields, e.g.
      // {"siteName":"s","localeId":"en_US"}.
      httpPost.setHeader("kmauthtoken", body.toString());
      ObjectNode loginBody = CoreUtils.OBJECT_MAPPER.createObjectNode();
      loginBody.put("login", username);
      loginBody.put("password", password);
      loginBody.put("siteName", stName);
      httpPost.setEntity(new StringEntity(loginBody.toString(), CoreUtils.CHARSET));

      String integrationUserToken;
      // When the native command text is "Mock", no request is sent and the fixed tokens XXX and
      // YYY are used instead, so the flow finishes without a server.
      if (!"Mock".equals(context.getNativeCommandText(null))) {
         RestResponse response = context.doREST(httpPost, ErrorOperation.LOGIN, null, ResponseFormat.JSON, "OracleKM.reauthenticate1");
         integrationUserToken = CoreUtils.getText(response.getJson(), "authenticationToken");
      } else {
         integrationUserToken = "XXX";
      }

      // The same body object is extended here, so the second request's header carries the
      // integration token alongside siteName and localeId.
      body.put("integrationUserToken", integrationUserToken);
      uri = context.getAugmentedServiceName("/km/api/latest/auth/authorize", null);
      httpPost = new HttpPost(uri);
      httpPost.setHeader("Accept", "application/json");
      httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
      httpPost.setHeader("kmauthtoken", body.toString());

      // Capacity 4 matches the four form fields added below.
      List<BasicNameValuePair> nvps = new ArrayList<>(4);
      nvps.add(new BasicNameValuePair("userName", clientId));
      nvps.add(new BasicNameValuePair("password", clientSecret));
      nvps.add(new BasicNameValuePair("siteName", stName));
      nvps.add(new BasicNameValuePair("userExternalType", "ACCOUNT"));
      httpPost.setEntity(new UrlEncodedFormEntity(nvps, CoreUtils.CHARSET));

      String userToken;
      if (!"Mock".equals(context.getNativeCommandText(null))) {
         RestResponse response = context.doREST(httpPost, ErrorOperation.LOGIN, null, ResponseFormat.JSON, "OracleKM.reauthenticate2");
         // the authentication token is itself a JSON document holding the user token
         ObjectNode tokenNode = CoreUtils.OBJECT_MAPPER.readValue(response.getJson().get("authenticationToken").asText(), ObjectNode.class);
         userToken = CoreUtils.getText(tokenNode, "userToken");
      } else {
         userToken = "YYY";
      }

      // The result has four fields in insertion order, e.g. in mock mode
      // {"siteName":"s","localeId":"en_US","integrationUserToken":"XXX","userToken":"YYY"}.
      body.put("userToken", userToken);
      return body.toString();
   }

   public void close(AuthContext context) {
   }

   public boolean authenticationPending() {
      return this.authToken == null;
   }

   /**
    * Without a token the request is left untouched. Once a token exists, every request gets it,
    * and setHeader replaces any kmauthtoken header that was already set.
    */
   public void setHttpHeaders(AuthContext context, HttpRequestBase req, ErrorOperation oper) {
      if (this.authToken != null) {
         req.setHeader("kmauthtoken", this.authToken);
      }

   }

   public void examineHttpResponse(HttpResponse response, ErrorOperation oper) {
   }

   /**
    * These names match the options that reauthenticate reads.
    */
   public String[] getOptionNames() {
      return new String[]{"ClientID", "ClientSecret", "Password", "SecurityToken", "User"};
   }
}
