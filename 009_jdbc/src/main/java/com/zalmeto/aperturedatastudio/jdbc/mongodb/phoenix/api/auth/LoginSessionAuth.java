/*
 * Implements session-token authentication. authenticate posts the configured login parameters,
 * each valued from the connection options, as a URL-encoded form to the URL in the option named by
 * urlOptionName, then keeps the value found under tokenKey in the JSON response. Until a token is
 * held, authenticationPending reports true and setHttpHeaders adds nothing; after that, each
 * non-login request gets one header per configured header name. close discards the token and
 * reauthenticate simply logs in again. The context passed in must be a RestSession, because the
 * option values and the login call both come from it.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Here, after a login request, a token is extracted from the response, and that token is sent with subsequent requests to identify that session.
 */
public class LoginSessionAuth implements Authenticator {

	private final String authName;
	private final String urlOptionName;

	private final String[] loginParamNames;
	private final String[] optionNames;
	private final String tokenKey;
	private final String[] headerNames;
	private final boolean entityRewritable;

	/**
	 * Null before login, after close, or when the login response has no value under tokenKey.
	 */
	private String sessionToken;					//the token extracted from the login response
	/**
	 * Lazily filled caches for requiresUsername and requiresPassword; null means not yet computed.
	 */
	private Boolean usernameRequired = null;
	private Boolean passwordRequired = null;


	public LoginSessionAuth(String name,
                            String urlOptionName,
                            String[] loginParamNames,
                            String tokenKey,
                            String[] headerNames,
                            boolean entityRewritable,
                            String[] optionNames) {
		this.authName = name;
		this.urlOptionName = urlOptionName;
		this.loginParamNames = loginParamNames;
		this.headerNames = headerNames;
		this.entityRewritable = entityRewritable;
		this.tokenKey = tokenKey;
		this.optionNames = optionNames;
	}


    @Override
    public String getName() {
		return this.authName;
    }

    @Override
    public AuthType getType() {
        return AuthType.Basic;
    }

	@Override
	public String[] getOptionNames() {
		return optionNames;
	}

	/**
	 * @return TRUE if the login parameters include the User option
	 */
	@Override
	public boolean requiresUsername() {
		if (null == usernameRequired) {
			// Computed once from the login parameter names and then reused.
			usernameRequired = AuthHelper.containsOption(getLoginParamNames(), "User");
		}
		return usernameRequired.booleanValue();
	}

	@Override
	public boolean requiresPassword() {
		if (null == passwordRequired) {
			passwordRequired = AuthHelper.containsOption(getLoginParamNames(), "Password");
		}
		return passwordRequired.booleanValue();
	}

	/**
	 * Posts the login parameters as a form and keeps the token found in the response
	 */
	@Override
	public void authenticate(AuthContext context)  {
		HttpPost request = new HttpPost(AuthHelper.createSpec(context.getOptions(), urlOptionName).value);

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		for (String ps : loginParamNames) {
			// Each parameter name serves both as the option to read and as the form field name.
			String v1 = ((RestSession) context).buildStringFromOption(ps);
			params.add(new BasicNameValuePair(ps, v1));
		}
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, StringUtils.DEFAULT_CHARSET);
		request.setEntity(entity);

		// A response without tokenKey yields null, which leaves authenticationPending true.
		sessionToken = StringUtils.asString(StringUtils.findValue(
				((RestSession) context).doREST(request, RequestType.LOGIN, null, "Post:login").getJson(), tokenKey), null);
	}

	@Override
	public void reauthenticate(AuthContext context) {
		// Repeats the full login; the new token replaces the old one.
		authenticate(context);
	}

	@Override
	public void close(AuthContext context) {
		sessionToken = null;
	}

	@Override
	public boolean authenticationPending() {
		return sessionToken == null;
	}

	/**
	 * Add the session token to the provided request
	 */
	@Override
	public void setHttpHeaders(AuthContext context, HttpRequestBase request, RequestType requestType) {
		// Login requests are skipped, so the login call never carries a previous token.
		if (requestType != RequestType.LOGIN && sessionToken != null) {
			if (!entityRewritable)
				throw new UnsupportedOperationException("NOT IMPLEMENTED - we need to read the entity and turn it back into a key=value map");
			else {

				for (String hdrKey : headerNames) {
					String val = null;
					// A header whose name is a suffix of tokenKey receives the session token, e.g.
					// header Token with tokenKey sessionToken. Every other header is filled from
					// the connection option of the same name.
					if (tokenKey.endsWith(hdrKey)) {
						val = sessionToken;
					}
					else {
						//this gets the value from the connection options
						val = ((RestSession) context).buildStringFromOption(hdrKey);
					}
					request.setHeader(hdrKey, val);
				}
			}
		}
	}

	@Override
	public void examineHttpResponse(HttpResponse response, RequestType requestType) {
		//do nothing.
	}

	public String[] getLoginParamNames() {
	    return loginParamNames;
    }
}
